/*
 * Decides whether a request URL should be blocked and builds element-hiding CSS for a page, using
 * AdGuard/Adblock Plus style filter lines. Builder.addRule parses each line and sorts it into
 * block, important, exception and page-exception network filters, or into generic and per-domain
 * cosmetic rules. build() hands those lists to the constructor, which indexes each network filter
 * under one token. After that, only the two small caches change. shouldBlock first reads
 * page-level flags from page exceptions, then checks important filters, block filters and plain
 * exceptions in that order. cosmeticCss and genericCssForNames use the same page flags to decide
 * which hiding rules apply.
 */
package org.veldelix.fdm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Compact AdGuard-style ad/tracker filtering engine.
 *
 * Supports:
 *  - host blocking via Builder.addHost()
 *  - network filters: ||host^, |url, url|, *, ^, @@ exceptions, /regex/
 *  - options: $script,$image,$stylesheet,$xmlhttprequest,$subdocument,
 *    $object,$websocket,$ping,$media,$font,$other,$document,$doc($doc
 *    exceptions disable the engine for matching pages),
 *    $third-party,$first-party,$domain=...,$match-case,$important
 *  - page exceptions via $elemhide,$generichide,$genericblock,$ehide,
 *    $ghide
 *  - cosmetic (element hiding) rules ## / #@# with domain limits,
 *    excluding :style(), :remove(), :has-text(), :xpath() and other
 *    selector extensions which cannot be applied reliably
 *
 * String matching is not performed as a single large regex: instead the
 * filters are indexed by a token extracted from the literal part of the
 * pattern, so a URL is only tested against the few filters that share
 * at least one token with it.
 */
final class AdblockEngine {

	/**
	 * Access-ordered map (third constructor argument true) that keeps at most 16 entries by
	 * evicting the least recently used one. Keys are "host|flags". An empty string marks a
	 * computed page with no CSS, so it can be told apart from a cache miss. A get reorders an
	 * access-ordered map, so every access is synchronized.
	 */
	@SuppressWarnings("serial")
	private final Map<String, String> m_cssCache = new java.util.LinkedHashMap<String, String>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) { return size() > 16; }
	};

	/**
	 * Same 16-entry LRU scheme as the CSS cache, keyed by the full page URL and holding its PAGE_*
	 * bits, including 0.
	 */
	@SuppressWarnings("serial")
	private final Map<String, Integer> m_pageFlagsCache = new java.util.LinkedHashMap<String, Integer>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) { return size() > 16; }
	};

	/**
	 * One bit per request type. A filter matches only when its types mask shares a bit with the
	 * request's mask. TYPE_ALL sets all 11 bits ((1 << 11) - 1 = 2047).
	 */
	static final int TYPE_SCRIPT = 1;
	static final int TYPE_IMAGE = 1 << 1;
	static final int TYPE_STYLESHEET = 1 << 2;
	static final int TYPE_OBJECT = 1 << 3;
	static final int TYPE_XHR = 1 << 4;
	static final int TYPE_SUBDOCUMENT = 1 << 5;
	static final int TYPE_FONT = 1 << 6;
	static final int TYPE_MEDIA = 1 << 7;
	static final int TYPE_WEBSOCKET = 1 << 8;
	static final int TYPE_PING = 1 << 9;
	static final int TYPE_OTHER = 1 << 10;
	static final int TYPE_ALL = (1 << 11) - 1;

	static final int TYPE_UNKNOWN = TYPE_SCRIPT | TYPE_OBJECT | TYPE_XHR | TYPE_PING | TYPE_OTHER;

	/**
	 * Maps option names, aliases included, to type bits. parseOptions looks names up lowercased
	 * and with any leading '~' removed.
	 */
	private static final Map<String, Integer> TYPE_NAMES;
	static {
		TYPE_NAMES = new HashMap<String, Integer>();
		TYPE_NAMES.put("script", TYPE_SCRIPT);
		TYPE_NAMES.put("image", TYPE_IMAGE);
		TYPE_NAMES.put("stylesheet", TYPE_STYLESHEET);
		TYPE_NAMES.put("css", TYPE_STYLESHEET);
		TYPE_NAMES.put("object", TYPE_OBJECT);
		TYPE_NAMES.put("object-subrequest", TYPE_OBJECT);
		TYPE_NAMES.put("xmlhttprequest", TYPE_XHR);
		TYPE_NAMES.put("xhr", TYPE_XHR);
		TYPE_NAMES.put("subdocument", TYPE_SUBDOCUMENT);
		TYPE_NAMES.put("frame", TYPE_SUBDOCUMENT);
		TYPE_NAMES.put("font", TYPE_FONT);
		TYPE_NAMES.put("media", TYPE_MEDIA);
		TYPE_NAMES.put("websocket", TYPE_WEBSOCKET);
		TYPE_NAMES.put("ping", TYPE_PING);
		TYPE_NAMES.put("beacon", TYPE_PING);
		TYPE_NAMES.put("other", TYPE_OTHER);
		TYPE_NAMES.put("webrtc", TYPE_OTHER);
	}

	/**
	 * Tokens found in very many URLs. buildIndex adds 100000 to their frequency so that a filter
	 * is bucketed under a rarer token when it has one.
	 */
	private static final Set<String> BAD_TOKENS;
	static {
		BAD_TOKENS = new HashSet<String>(Arrays.asList(
			"http", "https", "www", "com", "net", "org", "js", "css", "html",
			"htm", "php", "jpg", "png", "gif", "static", "cdn", "assets",
			"img", "images"));
	}

	/**
	 * Two-level public suffixes used to find the registrable domain of a host.
	 */
	private static final Set<String> TWO_LEVEL_SUFFIXES;
	static {
		// Used by registrableDomain: when a host's last two labels are in this set, three labels
		// make up the registrable domain instead of two.
		String[] suffixes = {
			"co.uk", "org.uk", "ac.uk", "gov.uk", "me.uk", "ltd.uk", "plc.uk", "net.uk",
			"com.au", "net.au", "org.au", "edu.au", "gov.au",
			"co.nz", "net.nz", "org.nz",
			"co.jp", "ne.jp", "or.jp", "ac.jp", "go.jp",
			"co.kr", "or.kr",
			"com.cn", "net.cn", "org.cn", "gov.cn",
			"com.hk", "com.tw", "com.sg", "com.my",
			"co.in", "net.in", "org.in",
			"co.id", "co.th", "co.za",
			"co.il", "com.br", "net.br", "org.br",
			"com.mx", "com.ar", "com.co", "com.tr",
			"com.ua", "com.pl", "com.ru", "com.vn",
			"com.ph", "com.pk", "com.eg", "com.sa",
			"co.ke", "com.ng", "com.pe", "com.ve",
		};
		TWO_LEVEL_SUFFIXES = new HashSet<String>(Arrays.asList(suffixes));
	}

	/**
	 * A single class or id, such as ".ad-box" or "#banner". Generic selectors of this form are
	 * kept in a set for genericCssForNames and are left out of the generic CSS string.
	 */
	private static final Pattern SIMPLE_SELECTOR =
		Pattern.compile("^[.#][A-Za-z0-9_-]+$");

	/** domains[,~domains]##selector, #@#selector, #%# etc. */
	private static final Pattern COSMETIC_RULE =
		Pattern.compile("^([^/|@\"!]*?)#(@?)([?$%]?)#(.+)$");

	/** ! Expires: 4 days */
	private static final Pattern EXPIRES =
		Pattern.compile("^!\\s*Expires\\s*:\\s*(\\d+)\\s*(h|hour|hours|d|day|days)\\b",
			Pattern.CASE_INSENSITIVE);

	/*
	 * Cosmetic selector validity check: if a selector contains any of
	 * these extended syntax fragments it cannot be honored by plain
	 * display:none CSS injection, so the rule is dropped.
	 */
	private static final String[] UNSUPPORTED_SELECTOR_PARTS = {
		"+js(",
		":-abp-",
		":has-text(",
		":xpath(",
		":style(",
		":remove(",
		":matches-css",
		":upward(",
		":watch-attr",
		":min-text-length",
		":others(",
		":matches-path",
		":remove-attr",
		":remove-class",
		":matches-attr",
		":matches-media",
		":contains(",
		":-ext-",
		":if(",
		":if-not(",
		":nth-ancestor("
	};

	private static final Filter[] NO_FILTERS = new Filter[0];
	/**
	 * Page flags: ELEMHIDE turns off all cosmetic CSS for the page, GENERICHIDE only the rules
	 * without domain lists, GENERICBLOCK lets only block filters with a $domain include list
	 * apply, and DOCUMENT turns off network blocking for the page.
	 */
	private static final int PAGE_ELEMHIDE = 1 << 1;
	private static final int PAGE_GENERICHIDE = 1 << 2;
	private static final int PAGE_GENERICBLOCK = 1 << 3;
	private static final int PAGE_DOCUMENT = 1 << 0;
	private static final String HIDE_RULE = "{display:none!important}\n";
	/**
	 * Party bits. A request is FIRST or THIRD, or ANY when the page is unknown. Filters default to
	 * ANY, so a single AND test covers all cases.
	 */
	private static final int PARTY_FIRST = 1;
	private static final int PARTY_THIRD = 1 << 1;
	private static final int PARTY_ANY = PARTY_FIRST | PARTY_THIRD;
	/**
	 * Each index maps one token to the filters bucketed under it. The "" key holds filters that
	 * had no usable token.
	 */
	private final Map<String, Filter[]> m_block;
	private final Map<String, Filter[]> m_important;
	private final Map<String, Filter[]> m_exceptions;
	private final Map<String, Filter[]> m_pageExceptions;

	private final int m_networkFiltersCount;
	private final Set<String> m_genericSimpleSelectors;
	private final List<String> m_genericComplexSelectors;
	/**
	 * Generic selectors that carry only ~domain exclusions. They are tested per host instead of
	 * being folded into m_genericCss.
	 */
	private final List<CosmeticRule> m_genericSelectorsWithExclusions;
	/**
	 * Keyed by the domain exactly as written in the rule, lowercased, which may be a "name.*"
	 * form. cosmeticCss looks it up with domainKeys.
	 */
	private final Map<String, CosmeticRule[]> m_specificSelectors;
	/**
	 * Per-domain #@# exception selectors, looked up through domainKeys in the same way.
	 */
	private final Map<String, String[]> m_selectorExceptions;
	private final int m_cosmeticFiltersCount;
	private final String m_genericCss;
	private final long m_expiresMs;

	private AdblockEngine(Builder b)
	{
		// Token frequencies are counted across all four groups before any index is built, because
		// buildIndex sets each filter's tokens to null.
		Map<String, Integer> tokenCounts = new HashMap<String, Integer>();
		for (List<Filter> group : Arrays.asList(b.m_block, b.m_important, b.m_exceptions, b.m_pageExceptions)) {
			for (Filter f : group) {
				for (String t : f.tokens) {
					Integer c = tokenCounts.get(t);
					tokenCounts.put(t, c == null ? 1 : c + 1);
				}
			}
		}
		m_block = buildIndex(b.m_block, tokenCounts);
		m_important = buildIndex(b.m_important, tokenCounts);
		m_exceptions = buildIndex(b.m_exceptions, tokenCounts);
		m_pageExceptions = buildIndex(b.m_pageExceptions, tokenCounts);
		m_networkFiltersCount = b.m_block.size() + b.m_important.size() +
			b.m_exceptions.size() + b.m_pageExceptions.size();

		m_genericSimpleSelectors = new HashSet<String>();
		m_genericComplexSelectors = new ArrayList<String>();
		for (String s : b.m_genericSelectors) {
			// A #@# exception with no domains removes the selector everywhere: from generic
			// selectors here, and from exclusion rules and per-domain rules below.
			if (b.m_genericSelectorExceptions.contains(s)) continue;
			if (SIMPLE_SELECTOR.matcher(s).matches())
				m_genericSimpleSelectors.add(s);
			else
				m_genericComplexSelectors.add(s);
		}
		m_genericSelectorsWithExclusions = new ArrayList<CosmeticRule>();
		for (CosmeticRule r : b.m_genericSelectorsWithExclusions)
			if (!b.m_genericSelectorExceptions.contains(r.selector))
				m_genericSelectorsWithExclusions.add(r);

		m_specificSelectors = new HashMap<String, CosmeticRule[]>();
		for (Map.Entry<String, List<CosmeticRule>> e : b.m_specificSelectors.entrySet()) {
			List<CosmeticRule> rules = new ArrayList<CosmeticRule>();
			for (CosmeticRule r : e.getValue())
				if (!b.m_genericSelectorExceptions.contains(r.selector))
					rules.add(r);
			// A domain whose rules were all removed by generic exceptions gets no entry at all.
			if (!rules.isEmpty())
				m_specificSelectors.put(e.getKey(), rules.toArray(new CosmeticRule[0]));
		}
		m_selectorExceptions = new HashMap<String, String[]>();
		for (Map.Entry<String, List<String>> e : b.m_selectorExceptions.entrySet())
			m_selectorExceptions.put(e.getKey(), e.getValue().toArray(new String[0]));
		m_cosmeticFiltersCount = b.m_cosmeticCount;

		// Complex generic selectors are joined once here, so cosmeticCss can append the whole
		// block when no per-host exception applies.
		StringBuilder gcss = new StringBuilder();
		for (String s : m_genericComplexSelectors)
			gcss.append(s).append(HIDE_RULE);
		m_genericCss = gcss.toString();
		m_expiresMs = b.m_expiresMs;
	}

	/**
	 * Places each filter in the bucket of its least frequent token, with ties going to the longer
	 * token. For example, tokens ["ads","js"] with counts ads=40 and js=3: js becomes 100003 after
	 * the penalty, so "ads" is chosen. A filter with no tokens keeps best = "" and lands in the
	 * bucket that urlTokens always visits last.
	 */
	private static Map<String, Filter[]> buildIndex(List<Filter> filters, Map<String, Integer> tokenCounts)
	{
		Map<String, List<Filter>> buckets = new HashMap<String, List<Filter>>();
		for (Filter f : filters) {
			String best = "";
			int bestFreq = Integer.MAX_VALUE;
			for (String t : f.tokens) {
				// The constructor counted every token of every filter, so unboxing never sees null
				// here.
				int freq = tokenCounts.get(t);
				if (BAD_TOKENS.contains(t))
					freq += 100000;
				if (freq < bestFreq || (freq == bestFreq && t.length() > best.length())) {
					bestFreq = freq;
					best = t;
				}
			}
			f.tokens = null; // tokens are no longer needed after indexing
			Builder.listFor(buckets, best).add(f);
		}
		Map<String, Filter[]> index = new HashMap<String, Filter[]>();
		for (Map.Entry<String, List<Filter>> e : buckets.entrySet())
			index.put(e.getKey(), e.getValue().toArray(new Filter[0]));
		return index;
	}

	long expiresMs() { return m_expiresMs; }

	int networkFiltersCount() { return m_networkFiltersCount; }

	int cosmeticFiltersCount() { return m_cosmeticFiltersCount; }

	/**
	 * type is a mask of TYPE_* bits, and a mask of 0 matches no filter. Returns false when the URL
	 * has no host. A $document page exception wins first; an important filter blocks even when an
	 * exception also matches; otherwise a block match is cancelled by any plain exception.
	 */
	boolean shouldBlock(String url, String pageUrlOrNull, int type)
	{
		Request r = new Request();
		r.url = url;
		r.urlLower = url.toLowerCase(Locale.ROOT);
		int[] hr = hostRange(r.urlLower);
		if (hr == null) return false;
		r.hostStart = hr[0];
		r.hostEnd = hr[1];
		r.types = type;

		String host = r.urlLower.substring(r.hostStart, r.hostEnd);
		r.pageHost = pageUrlOrNull == null ? null : hostOf(pageUrlOrNull);
		// With no usable page host, either party option may match, but a filter with a $domain
		// include list never does.
		if (r.pageHost == null || r.pageHost.isEmpty()) {
			r.pageHost = null;
			r.party = PARTY_ANY;
		} else {
			r.party = registrableDomain(host).equals(registrableDomain(r.pageHost)) ?
				PARTY_FIRST : PARTY_THIRD;
		}

		int page = pageFlags(pageUrlOrNull);
		if ((page & PAGE_DOCUMENT) != 0)
			return false;
		if (findMatch(m_important, r, false) != null)
			return true;
		// Only the block index gets the genericblock flag. Important filters and exceptions are
		// not narrowed by it.
		if (findMatch(m_block, r, (page & PAGE_GENERICBLOCK) != 0) == null)
			return false;
		return findMatch(m_exceptions, r, false) == null;
	}

	/**
	 * Returns 0 when there is no page URL or no page-exception filters. The lookup runs outside
	 * the lock, so two threads may both compute a URL and store the same value.
	 */
	private int pageFlags(String pageUrl)
	{
		if (pageUrl == null || m_pageExceptions.isEmpty()) return 0;

		synchronized (m_pageFlagsCache) {
			Integer cached = m_pageFlagsCache.get(pageUrl);
			if (cached != null) return cached;
		}

		Request r = new Request();
		r.url = pageUrl;
		r.urlLower = pageUrl.toLowerCase(Locale.ROOT);
		int[] hr = hostRange(r.urlLower);
		int flags = 0;
		if (hr != null) {
			r.hostStart = hr[0];
			r.hostEnd = hr[1];
			r.pageHost = r.urlLower.substring(r.hostStart, r.hostEnd);
			// The page is tested with every type and party bit set, so a page exception's type or
			// party options never keep it from applying. Its $domain options are checked against
			// the page's own host.
			r.party = PARTY_ANY;
			r.types = TYPE_ALL;
			flags = collectPageFlags(r);
		}

		synchronized (m_pageFlagsCache) {
			m_pageFlagsCache.put(pageUrl, flags);
		}
		return flags;
	}

	/**
	 * Unlike findMatch, this does not stop at the first hit. It checks every bucket for every URL
	 * token and ORs the flags of all matching exceptions.
	 */
	private int collectPageFlags(Request r)
	{
		int flags = 0;
		for (String t : urlTokens(r.urlLower)) {
			Filter[] bucket = m_pageExceptions.get(t);
			if (bucket == null) continue;
			for (Filter f : bucket) {
				if (matches(f, r, false))
					flags |= f.pageFlags;
			}
		}
		return flags;
	}

	/**
	 * Returns the first matching filter. Buckets are visited in URL-token order, ending with the
	 * "" bucket. A token that repeats in the URL makes its bucket be checked again.
	 */
	private static Filter findMatch(Map<String, Filter[]> index, Request r, boolean genericBlockPage)
	{
		if (index.isEmpty()) return null;
		for (String t : urlTokens(r.urlLower)) {
			Filter m = matchBucket(index.get(t), r, genericBlockPage);
			if (m != null) return m;
		}
		return null;
	}

	private static boolean isTokenChar(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ||
			(c >= 'A' && c <= 'Z') || c == '%';
	}

	private static List<String> urlTokens(String urlLower)
	{
		List<String> tokens = new ArrayList<String>();
		int len = urlLower.length();
		int i = 0;
		while (i < len) {
			if (!isTokenChar(urlLower.charAt(i))) {
				i++;
				continue;
			}
			int start = i;
			while (i < len && isTokenChar(urlLower.charAt(i)))
				i++;
			if (i - start >= 2)
				tokens.add(urlLower.substring(start, i));
		}
		// The empty token makes every lookup also reach filters indexed under "".
		tokens.add("");
		return tokens;
	}

	private static Filter matchBucket(Filter[] bucket, Request r, boolean genericBlockPage)
	{
		if (bucket == null) return null;
		for (Filter f : bucket) {
			if (matches(f, r, genericBlockPage))
				return f;
		}
		return null;
	}

	/**
	 * Cheap mask tests run first, then domain restrictions against the page host, then the URL
	 * pattern. A regex filter is searched anywhere in the URL, and a filter with no segments
	 * matches any URL that passes the option checks.
	 */
	private static boolean matches(Filter f, Request r, boolean genericBlockPage)
	{
		if ((f.types & r.types) == 0 || (f.parties & r.party) == 0)
			return false;
		if (genericBlockPage && f.includeDomains == null)
			return false;
		if (f.includeDomains != null &&
		    (r.pageHost == null || !matchesAnyDomain(r.pageHost, f.includeDomains)))
			return false;
		if (f.excludeDomains != null && r.pageHost != null &&
		    matchesAnyDomain(r.pageHost, f.excludeDomains))
			return false;

		// Non-match-case patterns were lowercased when parsed, and their regexes compiled
		// case-insensitive, so they are compared with the lowercased URL.
		String url = f.matchCase ? r.url : r.urlLower;

		if (f.regex != null) {
			return f.regex.matcher(url).find();
		}
		if (f.segments.length == 0)
			return true;

		if (f.hostAnchored) {
			if (matchSegments(f, url, r.hostStart, true))
				return true;
			// `||` may also target a dot-anchored subdomain start
			for (int p = r.hostStart + 1; p < r.hostEnd; ++p) {
				if (url.charAt(p - 1) == '.' && matchSegments(f, url, p, true))
					return true;
			}
			return false;
		}
		return matchSegments(f, url, 0, f.startAnchored);
	}

	/**
	 * Segments are the parts of the pattern between '*' wildcards, and they must appear in order.
	 * With anchorStart, the first one must match exactly at pos; each later one takes its leftmost
	 * occurrence after the previous one ends. An end-anchored last segment must end exactly at the
	 * URL's length.
	 */
	private static boolean matchSegments(Filter f, String url, int pos, boolean anchorStart)
	{
		String[] segs = f.segments;
		int len = url.length();
		for (int i = 0; i < segs.length; ++i) {
			String seg = segs[i];
			boolean last = (i == segs.length - 1);
			if (i == 0 && anchorStart) {
				pos = matchSegmentAt(seg, url, pos);
				if (pos < 0)
					return false;
				if (last && f.endAnchored && pos != len)
					return false;
				continue;
			}
			// A trailing '^' can match zero characters at the end of the URL, so a segment may end
			// at len after fewer characters than its length. For example, "ads^" on a URL ending
			// in "ads" matches from len-3. The scan therefore runs up to len itself.
			if (last && f.endAnchored) {
				// scan for a position where this segment ends exactly at len
				int from = Math.max(pos, len - seg.length());
				boolean ok = false;
				for (int p = from; p <= len; ++p) {
					if (matchSegmentAt(seg, url, p) == len) {
						ok = true;
						break;
					}
				}
				return ok;
			}
			pos = findSegment(seg, url, pos);
			if (pos < 0)
				return false;
		}
		return true;
	}

	/** Finds seg starting at or after pos, returns the end index or -1. */
	private static int findSegment(String seg, String url, int pos)
	{
		// Jumps between candidates with indexOf on the literal text before the first '^'. A
		// segment that starts with '^' has no such text and is tried at every position. Returns
		// the end index of the leftmost match.
		int sep = seg.indexOf('^');
		String lit = sep == -1 ? seg : seg.substring(0, sep);
		if (lit.isEmpty()) {
			for (int p = pos; p <= url.length(); ++p) {
				int end = matchSegmentAt(seg, url, p);
				if (end >= 0) return end;
			}
			return -1;
		}
		int from = pos;
		while (true) {
			int idx = url.indexOf(lit, from);
			if (idx == -1) return -1;
			int end = matchSegmentAt(seg, url, idx);
			if (end >= 0) return end;
			from = idx + 1;
		}
	}

	/** Returns end index if seg matches url exactly at pos, otherwise -1. */
	private static int matchSegmentAt(String seg, String url, int pos)
	{
		// A '^' matches one separator character, or nothing when pos is already at the end of the
		// URL (continue skips the ++pos). Other characters must be equal.
		int len = url.length();
		for (int i = 0; i < seg.length(); ++i) {
			char c = seg.charAt(i);
			if (c == '^') {
				if (pos == len) continue;
				if (!isSeparator(url.charAt(pos)))
					return -1;
			} else {
				if (pos >= len || url.charAt(pos) != c)
					return -1;
			}
			++pos;
		}
		return pos;
	}

	/**
	 * False for hostless URLs and for pages with $elemhide or $generichide exceptions.
	 */
	boolean isGenericHidingAllowed(String pageUrl)
	{
		String host = hostOf(pageUrl);
		if (host == null || host.isEmpty()) return false;
		return (pageFlags(pageUrl) & (PAGE_ELEMHIDE | PAGE_GENERICHIDE)) == 0;
	}

	/** Generic cosmetic CSS for a known set of element names/ids/classes. */
	String genericCssForNames(String pageUrl, String[] names)
	{
		// Each name must be written as a selector, such as ".cls" or "#id", to be found in the
		// simple-selector set. Per-host exceptions are gathered only once, when the first name
		// hits. The result is not cached and contains only simple selectors, not the complex ones
		// from cosmeticCss.
		if (!isGenericHidingAllowed(pageUrl)) return "";
		StringBuilder sb = new StringBuilder();
		Set<String> ex = null;
		for (String name : names) {
			if (!m_genericSimpleSelectors.contains(name)) continue;
			if (ex == null) ex = selectorExceptions(hostOf(pageUrl));
			if (!ex.contains(name))
				sb.append(name).append(HIDE_RULE);
		}
		return sb.toString();
	}

	/**
	 * Union of the #@# exceptions listed for the host, for each parent domain, and for the
	 * "name.*" keys.
	 */
	private Set<String> selectorExceptions(String host)
	{
		Set<String> ex = new HashSet<String>();
		for (String k : domainKeys(host)) {
			String[] e = m_selectorExceptions.get(k);
			if (e != null) ex.addAll(Arrays.asList(e));
		}
		return ex;
	}

	/**
	 * Returns null for a hostless URL, when the page has $elemhide, or when no CSS is produced.
	 * Flags are part of the cache key because URLs on the same host can carry different page
	 * exceptions; for example, "news.example.com|4" is the key for a generichide page. Simple
	 * generic selectors are not included here.
	 */
	String cosmeticCss(String pageUrl)
	{
		String host = hostOf(pageUrl);
		if (host == null || host.isEmpty())
			return null;
		int flags = pageFlags(pageUrl);
		if ((flags & PAGE_ELEMHIDE) != 0)
			return null;

		String cacheKey = host + "|" + flags;
		synchronized (m_cssCache) {
			String cached = m_cssCache.get(cacheKey);
			if (cached != null) return cached.isEmpty() ? null : cached;
		}

		List<String> keys = domainKeys(host);
		Set<String> ex = selectorExceptions(host);
		if (ex.isEmpty()) ex = null;

		StringBuilder sb = new StringBuilder();
		// The same selector may be listed under several domain keys. This set keeps it from being
		// emitted twice.
		Set<String> emitted = new HashSet<String>();
		for (String k : keys) {
			CosmeticRule[] rules = m_specificSelectors.get(k);
			if (rules == null) continue;
			for (CosmeticRule r : rules) {
				if (r.excludeDomains != null && matchesAnyDomain(host, r.excludeDomains))
					continue;
				if (ex != null && ex.contains(r.selector))
					continue;
				if (emitted.add(r.selector))
					sb.append(r.selector).append(HIDE_RULE);
			}
		}

		if ((flags & PAGE_GENERICHIDE) == 0) {
			for (CosmeticRule r : m_genericSelectorsWithExclusions) {
				if (matchesAnyDomain(host, r.excludeDomains))
					continue;
				if (ex != null && ex.contains(r.selector))
					continue;
				sb.append(r.selector).append(HIDE_RULE);
			}
			if (ex == null) {
				sb.append(m_genericCss);
			} else {
				for (String s : m_genericComplexSelectors)
					if (!ex.contains(s))
						sb.append(s).append(HIDE_RULE);
			}
		}

		String css = sb.toString();
		// The empty string is cached too, so a host without CSS returns null again without being
		// rebuilt.
		synchronized (m_cssCache) {
			m_cssCache.put(cacheKey, css);
		}
		return css.isEmpty() ? null : css;
	}

	/**
	 * Any character other than a Unicode letter or digit, '_', '-', '.' or '%' counts as a
	 * separator, for example '/', '?', ':' or '='.
	 */
	private static boolean isSeparator(char c)
	{
		return !(Character.isLetterOrDigit(c)
			|| c == '_' || c == '-' || c == '.' || c == '%');
	}

	private static int[] hostRange(String url)
	{
		int p = url.indexOf("://");
		if (p <= 0) return null;
		int start = p + 3;
		int len = url.length();
		int end = start;
		while (end < len) {
			char c = url.charAt(end);
			if (c == '/' || c == '?' || c == '#')
				break;
			++end;
		}
		int at = url.lastIndexOf('@', end - 1);
		if (at >= start)
			start = at + 1;
		int colon = -1;
		if (start < end && url.charAt(start) == '[') {
			int br = url.indexOf(']', start);
			if (br != -1 && br < end)
				end = br + 1;
		} else {
			colon = url.indexOf(':', start);
			if (colon != -1 && colon < end)
				end = colon;
		}
		if (start >= end) return null;
		return new int[] { start, end };
	}

	static String hostOf(String url)
	{
		if (url == null) return null;
		String lower = url.toLowerCase(Locale.ROOT);
		int[] r = hostRange(lower);
		return r == null ? null : lower.substring(r[0], r[1]);
	}

	/**
	 * Any host containing ':' or starting with '[' counts as IPv6. A host made only of digits and
	 * dots counts as IPv4, and so does an all-digit name such as "123".
	 */
	private static boolean isIpAddress(String host)
	{
		if (host.indexOf(':') != -1 || host.startsWith("[")) return true;
		for (int i = 0; i < host.length(); ++i) {
			char c = host.charAt(i);
			if (c != '.' && (c < '0' || c > '9')) return false;
		}
		return true;
	}

	/**
	 * "a.example.com" gives "example.com". In "a.b.example.co.uk", the last two labels "co.uk" are
	 * listed, so the result is "example.co.uk". Hosts with one label, IP addresses, and hosts like
	 * "x.co.uk" that have no extra label are returned unchanged.
	 */
	static String registrableDomain(String host)
	{
		if (isIpAddress(host)) return host;
		int last = host.lastIndexOf('.');
		if (last <= 0) return host;
		int prev = host.lastIndexOf('.', last - 1);
		if (prev == -1) return host;
		String suffix = host.substring(prev + 1);
		if (!TWO_LEVEL_SUFFIXES.contains(suffix))
			return suffix;
		int p2 = host.lastIndexOf('.', prev - 1);
		return p2 == -1 ? host : host.substring(p2 + 1);
	}

	/**
	 * Host with public suffix removed: "mail.google.co.uk" -> "mail.google".
	 * Returns null when the host is an IP address or has no dot
	 * (e.g. "localhost").
	 */
	private static String hostWithoutSuffix(String host)
	{
		// For "mail.google.co.uk", reg is "google.co.uk" and its suffix "co.uk" has length 5.
		// Cutting 5+1 characters from the 17-character host leaves "mail.google".
		if (isIpAddress(host)) return null;
		String reg = registrableDomain(host);
		int dot = reg.indexOf('.');
		if (dot == -1) return null;
		int regLen = reg.length() - dot - 1;
		if (host.length() <= regLen + 1) return null;
		return host.substring(0, host.length() - regLen - 1);
	}

	/**
	 * Subdomains of the given domain match as well.
	 * domain=google.* matches any TLD of google.
	 */
	private static boolean matchesDomain(String host, String domain)
	{
		if (domain.endsWith(".*")) {
			String base = domain.substring(0, domain.length() - 2);
			String hs = hostWithoutSuffix(host);
			return hs != null && (hs.equals(base) || hs.endsWith("." + base));
		}
		return host.equals(domain) || host.endsWith("." + domain);
	}

	private static boolean matchesAnyDomain(String host, String[] domains)
	{
		for (String d : domains) {
			if (matchesDomain(host, d))
				return true;
		}
		return false;
	}

	/**
	 * host "a.b.example.com" -> [a.b.example.com, b.example.com, example.com, com,
	 * a.b.example.*, b.example.*, example.*]
	 */
	private static List<String> domainKeys(String host)
	{
		// Keys go from most to least specific and include the bare top-level label (such as
		// "com"). Lookups therefore find rules written for any parent domain.
		List<String> keys = new ArrayList<String>();
		int i = 0;
		while (i != -1) {
			keys.add(host.substring(i));
			i = host.indexOf('.', i);
			if (i != -1)
				++i;
		}
		// "domain.*" variants so that rules written as example.* match example.<any-tld>
		String hs = hostWithoutSuffix(host);
		if (hs != null) {
			int j = 0;
			while (j != -1) {
				keys.add(hs.substring(j) + ".*");
				j = hs.indexOf('.', j);
				if (j != -1)
					++j;
			}
		}
		return keys;
	}

	/**
	 * One rule object may be shared by the lists of several domains. excludeDomains is null when
	 * the rule has no ~domain entries.
	 */
	private static final class CosmeticRule {
		final String selector;
		final String[] excludeDomains;

		CosmeticRule(String selector, String[] excludeDomains)
		{
			this.selector = selector;
			this.excludeDomains = excludeDomains;
		}
	}

	/**
	 * Built fresh for each query. hostStart and hostEnd are offsets into urlLower, and also into
	 * url when matching case. pageHost is null when the page is unknown.
	 */
	private static final class Request {
		String url;
		String urlLower;
		int hostStart;
		int hostEnd;
		String pageHost;
		int types;
		int party;
	}

	/**
	 * segments holds the '*'-separated parts, with '^' still inside them, and is unused when regex
	 * is set. A null includeDomains means there is no page-domain restriction. pageFlags is
	 * non-zero only for page-level exceptions.
	 */
	private static final class Filter {
		boolean startAnchored;
		boolean hostAnchored;
		boolean endAnchored;
		boolean matchCase;
		boolean important;
		int pageFlags;
		String[] segments;
		Pattern regex;
		int types = TYPE_ALL;
		int parties = PARTY_ANY;
		String[] includeDomains;
		String[] excludeDomains;

		/** used only while building, reduced to a single index token by buildIndex() */
		List<String> tokens;
	}

	/**
	 * Collects rules one line at a time and is then turned into an engine by build(). The
	 * constructor reads these lists directly and sets each filter's tokens to null while indexing.
	 */
	static final class Builder {
		private final List<Filter> m_block = new ArrayList<Filter>();
		private final List<Filter> m_important = new ArrayList<Filter>();
		private final List<Filter> m_exceptions = new ArrayList<Filter>();
		private final List<Filter> m_pageExceptions = new ArrayList<Filter>();
		private final LinkedHashSet<String> m_genericSelectors = new LinkedHashSet<String>();
		private final Set<String> m_genericSelectorExceptions = new HashSet<String>();
		private final List<CosmeticRule> m_genericSelectorsWithExclusions = new ArrayList<CosmeticRule>();
		private final Map<String, List<CosmeticRule>> m_specificSelectors = new HashMap<String, List<CosmeticRule>>();
		private final Map<String, List<String>> m_selectorExceptions = new HashMap<String, List<String>>();
		private int m_cosmeticCount;
		private long m_expiresMs;

		/**
		 * Skips blank lines and lines starting with '['. The first "! Expires" line sets the
		 * lifetime, and later ones are ignored. Cosmetic rules with a marker between the '#' signs
		 * (#?#, #$#, #%#) are recognized and then dropped. Every other line is parsed as a network
		 * rule.
		 */
		void addRule(String line)
		{
			line = line.trim();
			if (line.isEmpty() || line.charAt(0) == '[')
				return;
			if (line.charAt(0) == '!') {
				if (m_expiresMs == 0)
					parseExpires(line);
				return;
			}
			Matcher cm = COSMETIC_RULE.matcher(line);
			if (cm.matches()) {
				if (cm.group(3).isEmpty())
					addCosmeticRule(cm.group(1), !cm.group(2).isEmpty(), cm.group(4).trim());
				return;
			}
			addNetworkRule(line);
		}

		/**
		 * "ads.example.com" becomes "||ads.example.com^", which blocks that host and its
		 * subdomains.
		 */
		void addHost(String host)
		{
			addRule("||" + host + "^");
		}

		AdblockEngine build()
		{
			return new AdblockEngine(this);
		}

		/**
		 * "! Expires: 4 days" gives 4 * 86400 * 1000 = 345600000 ms. Any unit starting with 'h'
		 * counts as hours.
		 */
		private void parseExpires(String line)
		{
			Matcher m = EXPIRES.matcher(line);
			if (!m.find()) return;
			long n = Long.parseLong(m.group(1));
			String u = m.group(2).toLowerCase(Locale.ROOT);
			m_expiresMs = n * (u.startsWith("h") ? 3600L : 86400L) * 1000L;
		}

		/**
		 * Domains are lowercased and '~' marks an exclusion; a bare '~' is skipped. Exception
		 * rules go to the generic or per-domain exception set and do not use the excluded domains.
		 * Hiding rules become generic, generic-with-exclusions, or per-domain rules depending on
		 * the domain lists. Only rules with supported selectors are counted.
		 */
		private void addCosmeticRule(String domains, boolean exception, String selector)
		{
			if (selector.isEmpty() || !isSupportedSelector(selector))
				return;
			List<String> include = new ArrayList<String>();
			List<String> exclude = new ArrayList<String>();
			if (!domains.isEmpty()) {
				for (String d : domains.split(",")) {
					d = d.trim().toLowerCase(Locale.ROOT);
					if (d.isEmpty()) continue;
					if (d.charAt(0) == '~') {
						if (d.length() > 1)
							exclude.add(d.substring(1));
					} else {
						include.add(d);
					}
				}
			}
			++m_cosmeticCount;
			if (exception) {
				if (include.isEmpty()) {
					m_genericSelectorExceptions.add(selector);
				} else {
					for (String d : include)
						listFor(m_selectorExceptions, d).add(selector);
				}
				return;
			}
			String[] excludeArr = exclude.isEmpty() ? null : exclude.toArray(new String[0]);
			if (include.isEmpty()) {
				if (excludeArr == null)
					m_genericSelectors.add(selector);
				else
					m_genericSelectorsWithExclusions.add(new CosmeticRule(selector, excludeArr));
				return;
			}
			CosmeticRule rule = new CosmeticRule(selector, excludeArr);
			for (String d : include)
				listFor(m_specificSelectors, d).add(rule);
		}

		private static boolean isSupportedSelector(String selector)
		{
			if (selector.charAt(0) == '^' || selector.indexOf('{') != -1 ||
			    selector.indexOf('}') != -1 || selector.contains("/*") ||
			    selector.contains("</") || selector.indexOf('\\') != -1)
				return false;
			for (String bad : UNSUPPORTED_SELECTOR_PARTS)
				if (selector.contains(bad))
					return false;
			return true;
		}

		/**
		 * Options are split off and parsed before the pattern, because $match-case changes
		 * lowercasing and regex flags, and types, domains and page flags decide whether an empty
		 * pattern is accepted. An exception carrying page flags becomes a page exception.
		 * $important only moves block rules.
		 */
		private void addNetworkRule(String line)
		{
			boolean exception = line.startsWith("@@");
			if (exception)
				line = line.substring(2);

			String options = null;
			Filter f = new Filter();

			// find the options separator: '$' not inside a /regex/ pattern
			int dollar = -1;
			// For a /regex/ rule only "/$" starts the options, so a '$' inside the regex is left
			// alone, and a rule ending in '/' has none. Otherwise the last '$' is used, as in
			// "||ads.com^$script,third-party".
			if (line.length() > 1 && line.charAt(0) == '/') {
				int slash = line.lastIndexOf("/$");
				if (!line.endsWith("/"))
					dollar = slash != -1 ? slash + 1 : line.lastIndexOf('$');
			} else {
				dollar = line.lastIndexOf('$');
			}
			if (dollar != -1) {
				options = line.substring(dollar + 1);
				line = line.substring(0, dollar);
			}
			if (options != null && !parseOptions(f, options, exception))
				return;

			if (line.length() > 2 && line.charAt(0) == '/' &&
			    line.charAt(line.length() - 1) == '/') {
				try {
					int flags = f.matchCase ? 0 : Pattern.CASE_INSENSITIVE;
					f.regex = Pattern.compile(line.substring(1, line.length() - 1), flags);
				} catch (PatternSyntaxException e) {
					return;
				}
				f.tokens = new ArrayList<String>(); // regex filters always get bucket ""
			} else {
				if (!parsePattern(f, line))
					return;
			}

			if (exception) {
				if (f.pageFlags != 0)
					m_pageExceptions.add(f);
				else
					m_exceptions.add(f);
			} else if (f.important) {
				m_important.add(f);
			} else {
				m_block.add(f);
			}
		}

		/**
		 * Handles the '||' or '|' start anchor and the '|' end anchor. A leading or trailing '*'
		 * cancels the anchor on that side. Returns false for an empty pattern that has no domain,
		 * type or page restriction, which would otherwise block everything.
		 */
		private static boolean parsePattern(Filter f, String p)
		{
			if (p.startsWith("||")) {
				f.hostAnchored = true;
				p = p.substring(2);
			} else if (p.startsWith("|")) {
				f.startAnchored = true;
				p = p.substring(1);
			}
			if (p.endsWith("|")) {
				f.endAnchored = true;
				p = p.substring(0, p.length() - 1);
			}
			while (p.contains("**"))
				p = p.replace("**", "*");
			if (p.startsWith("*")) {
				p = p.substring(1);
				f.hostAnchored = false;
				f.startAnchored = false;
			}
			if (p.endsWith("*")) {
				p = p.substring(0, p.length() - 1);
				f.endAnchored = false;
			}
			if (!f.matchCase)
				p = p.toLowerCase(Locale.ROOT);
			if (p.isEmpty()) {
				// matches everything: require a domain, type or page restriction
				if (f.includeDomains == null && f.types == TYPE_ALL && f.pageFlags == 0)
					return false;
				f.segments = new String[0];
				f.tokens = new ArrayList<String>();
				return true;
			}
			f.segments = p.split("\\*");
			// Tokens are always taken from lowercase text, because urlTokens produces lowercase
			// tokens.
			f.tokens = extractTokens(p.toLowerCase(Locale.ROOT),
				f.hostAnchored || f.startAnchored, f.endAnchored);
			return true;
		}

		/** Token runs of length >= 2 that are not adjacent to a '*' wildcard. */
		private static List<String> extractTokens(String lower, boolean startBoundary, boolean endBoundary)
		{
			// A run touching '*' could be part of a longer URL token, so it is skipped. At the
			// ends of the pattern, a run is kept only when that side is anchored. For example,
			// "/ads/" yields "ads", but unanchored "ads/" yields nothing because the URL could
			// contain "myads"; "ad*vert" also yields nothing and is indexed under "".
			List<String> tokens = new ArrayList<String>();
			int len = lower.length();
			int i = 0;
			while (i < len) {
				if (!AdblockEngine.isTokenChar(lower.charAt(i))) {
					++i;
					continue;
				}
				int start = i;
				while (i < len && AdblockEngine.isTokenChar(lower.charAt(i)))
					++i;
				boolean okBefore = start > 0 ? lower.charAt(start - 1) != '*' : startBoundary;
				boolean okAfter = i < len ? lower.charAt(i) != '*' : endBoundary;
				if (okBefore && okAfter && i - start >= 2)
					tokens.add(lower.substring(start, i));
			}
			return tokens;
		}

		/**
		 * Positive type names replace the default TYPE_ALL, and '~' names are then removed.
		 * "$~script" gives every type except script, while "$script,~script" gives 0. $document on
		 * a block rule and $popup mark the rule restricted, so without other types it gets types
		 * 0. An unknown option drops the whole rule.
		 */
		private static boolean parseOptions(Filter f, String options, boolean exception)
		{
			int types = 0;
			int negTypes = 0;
			boolean restricted = false;
			for (String opt : options.split(",")) {
				opt = opt.trim();
				int eq = opt.indexOf('=');
				String value = null;
				if (eq != -1) {
					value = opt.substring(eq + 1);
					opt = opt.substring(0, eq);
				}
				String name = opt.toLowerCase(Locale.ROOT);
				boolean neg = name.startsWith("~");
				if (neg) name = name.substring(1);

				Integer typeBit = TYPE_NAMES.get(name);
				if (typeBit != null) {
					if (neg) {
						negTypes |= typeBit;
					} else {
						types |= typeBit;
						restricted = true;
					}
					continue;
				}
				switch (name) {
				case "third-party":
				case "3p":
					// "~third-party" means first-party only, and "~first-party" means third-party
					// only.
					f.parties = neg ? PARTY_FIRST : PARTY_THIRD;
					break;
				case "first-party":
				case "1p":
					f.parties = neg ? PARTY_THIRD : PARTY_FIRST;
					break;
				case "domain":
				case "from":
					if (value == null || !parseDomainsOption(f, value))
						return false;
					break;
				case "important":
					f.important = true;
					break;
				case "match-case":
					f.matchCase = !neg;
					break;
				case "doc":
				case "document":
					if (!neg) {
						if (exception)
							f.pageFlags |= PAGE_DOCUMENT;
						else
							restricted = true;
					}
					break;
				case "elemhide":
				case "ehide":
					if (!exception)
						return false;
					f.pageFlags |= PAGE_ELEMHIDE;
					break;
				case "generichide":
				case "ghide":
					if (!exception)
						return false;
					f.pageFlags |= PAGE_GENERICHIDE;
					break;
				case "genericblock":
					if (!exception)
						return false;
					f.pageFlags |= PAGE_GENERICBLOCK;
					break;
				case "popup":
					if (!neg)
						restricted = true;
					break;
				case "collapse":
					break;
				default:
					return false; // unsupported option
				}
			}
			if (types != 0)
				f.types = types;
			else if (restricted)
				f.types = 0;
			f.types &= ~negTypes;
			// A rule is kept only if it still matches some request type or carries page flags.
			return f.types != 0 || f.pageFlags != 0;
		}

		/**
		 * Values are separated by '|' and lowercased. Returns false when no usable domain remains,
		 * for example "domain=|", and the rule is then dropped.
		 */
		private static boolean parseDomainsOption(Filter f, String value)
		{
			List<String> include = new ArrayList<String>();
			List<String> exclude = new ArrayList<String>();
			for (String d : value.toLowerCase(Locale.ROOT).split("\\|")) {
				d = d.trim();
				if (d.isEmpty()) continue;
				if (d.charAt(0) == '~') {
					if (d.length() > 1)
						exclude.add(d.substring(1));
				} else {
					include.add(d);
				}
			}
			if (include.isEmpty() && exclude.isEmpty())
				return false;
			f.includeDomains = include.isEmpty() ? null : include.toArray(new String[0]);
			f.excludeDomains = exclude.isEmpty() ? null : exclude.toArray(new String[0]);
			return true;
		}

		/**
		 * Returns the list stored for key, creating and storing an empty one first if there is
		 * none.
		 */
		private static <T> List<T> listFor(Map<String, List<T>> map, String key)
		{
			List<T> l = map.get(key);
			if (l == null) {
				l = new ArrayList<T>();
				map.put(key, l);
			}
			return l;
		}
	}
}
