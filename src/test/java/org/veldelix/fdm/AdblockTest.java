/*
 * Tests the ad-block engine directly with rule lists, then tests the AdBlocker front end through
 * its list file and request hook, all under Robolectric. The engine tests pass network rules, one
 * host entry and cosmetic rules to a Builder, then check block decisions, filter counts, expiry
 * and generated CSS. The AdBlocker test resets its static state by reflection, writes a list file,
 * runs init and waits on its executor. It then checks blocking, the cosmetic script and the enable
 * switch, including a file that is not a list.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdblockTest
{
    private static final int SCRIPT = AdblockEngine.TYPE_SCRIPT;

    private static AdblockEngine engine(String... rules)
    {
        AdblockEngine.Builder b = new AdblockEngine.Builder();
        for (String r : rules)
            b.addRule(r);
        // Every engine gets this host entry. The tests expect it to block the host and its
        // subdomains, but not look-alike names.
        b.addHost("ads.example.com");
        return b.build();
    }

    @Test
    public void networkRulesHostsOptionsAndExceptions()
    {
        // The expected count of ten means three of these thirteen lines yield no network filter,
        // among them the comment and the "[Adblock]" header. The "$bogus" rule must not block
        // x.com in either case.
        AdblockEngine e = engine("||tracker.net^$third-party", "/banner/*$image", "@@||ads.example.com/ok^",
            "||evil.com^$important", "@@||evil.com^", "||only.com^$domain=site.com|~sub.site.com",
            "@@||page.com^$document", "/ad[0-9]+\\.js/", "/^https?:\\/\\/root\\.example\\.org\\/$/",
            "||x.com^$bogus", "$", "! comment", "[Adblock]");
        assertEquals(10, e.networkFiltersCount());
        assertTrue(e.shouldBlock("https://ads.example.com/x", null, SCRIPT));
        // Host matching ignores letter case and the port.
        assertTrue(e.shouldBlock("https://cdn.ADS.example.com:8080/x", null, SCRIPT));
        assertFalse(e.shouldBlock("https://notads.example.com/x", null, SCRIPT));
        assertFalse(e.shouldBlock("https://ads.example.com.evil.org/x", null, SCRIPT));
        assertFalse(e.shouldBlock("https://ads.example.com/ok/1", null, SCRIPT));
        // The $document exception for page.com lets through every request made from that page,
        // even one matched by the host entry.
        assertFalse(e.shouldBlock("https://ads.example.com/x", "https://page.com/a", SCRIPT));

        assertFalse(e.shouldBlock("https://tracker.net/t.js", "https://www.tracker.net/", SCRIPT));
        assertTrue(e.shouldBlock("https://tracker.net/t.js", "https://news.com/", SCRIPT));
        assertTrue(e.shouldBlock("https://s.com/banner/1.png", null, AdblockEngine.TYPE_IMAGE));
        assertFalse(e.shouldBlock("https://s.com/banner/1.png", null, SCRIPT));
        // $important outweighs the @@ exception for evil.com.
        assertTrue(e.shouldBlock("https://evil.com/a", null, SCRIPT));
        assertTrue(e.shouldBlock("https://only.com/x", "https://site.com/", SCRIPT));
        // The ~sub.site.com exclusion overrides the domain=site.com match. With no page URL, the
        // domain-limited rule does not apply.
        assertFalse(e.shouldBlock("https://only.com/x", "https://sub.site.com/", SCRIPT));
        assertFalse(e.shouldBlock("https://only.com/x", null, SCRIPT));
        // The regex rule matches regardless of case: "AD123.js" fits ad[0-9]+\.js, while "ad.js"
        // has no digits.
        assertTrue(e.shouldBlock("https://z.org/AD123.js", null, SCRIPT));
        assertFalse(e.shouldBlock("https://z.org/ad.js", null, SCRIPT));
        assertTrue(e.shouldBlock("https://root.example.org/", null, SCRIPT));
        assertFalse(e.shouldBlock("https://x.com/", null, SCRIPT));
        // A URL without a host is never blocked.
        assertFalse(e.shouldBlock("no-host", null, SCRIPT));
    }

    @Test
    public void cosmeticRulesAndExpiry()
    {
        // The Expires comment sets the list lifetime to 2 days, which is 2 × 86,400 × 1000 =
        // 172,800,000 ms. Only six of the eight selector lines become cosmetic filters.
        AdblockEngine e = engine("! Expires: 2 days (update frequency)", "##.ad", "##div > .sponsor",
            "example.com##.local", "example.com#@#.ad", "~quiet.org##.promo", "site.*##.tld",
            "##.x:has-text(foo)", "##+js(nobab)", "@@||calm.com^$generichide", "@@||bare.com^$elemhide");
        assertEquals(2L * 86400 * 1000, e.expiresMs());
        assertEquals(6, e.cosmeticFiltersCount());
        String css = e.cosmeticCss("https://www.example.com/");
        assertTrue(css, css.contains(".local{display:none!important}") && css.contains("div > .sponsor{")
            && css.contains(".promo{") && !css.contains(".ad{"));
        // Only the listed names that have an applicable generic rule produce CSS. Here .ad is
        // excepted on example.com, and on o.com "#n" has no rule.
        assertEquals("", e.genericCssForNames("https://www.example.com/", new String[] {".ad"}));
        assertEquals(".ad{display:none!important}\n", e.genericCssForNames("https://o.com/", new String[] {"#n", ".ad"}));
        assertFalse(e.cosmeticCss("https://quiet.org/").contains(".promo"));
        // The site.* pattern matches site.co.uk and its subdomain m.
        assertTrue(e.cosmeticCss("https://m.site.co.uk/").contains(".tld{"));
        // $generichide on calm.com turns off generic hiding for that site. Both it and $elemhide
        // on bare.com make cosmeticCss return null.
        assertFalse(e.isGenericHidingAllowed("https://calm.com/"));
        assertEquals("", e.genericCssForNames("https://calm.com/", new String[] {".ad"}));
        assertNull(e.cosmeticCss("https://calm.com/"));
        assertNull(e.cosmeticCss("https://bare.com/"));
        assertTrue(e.isGenericHidingAllowed("https://o.com/"));
    }

    private static Field field(String name) throws Exception
    {
        Field f = AdBlocker.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void init(Context ctx, String list) throws Exception
    {
        // The statics are reset so that init loads the list file again on each call.
        field("s_initialized").set(null, false);
        field("s_engine").set(null, null);
        field("s_updateRunning").set(null, true);
        // init is expected to read the list from this path under the files directory.
        File file = new File(ctx.getFilesDir(), "adblock/easylist.txt");
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write(list);
        }
        AdBlocker.init(ctx);
        ((ExecutorService) field("s_executor").get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    private static boolean blocks(String url, boolean mainFrame, String accept)
    {
        // The header map carries only a lowercase accept key, and only when one is given.
        Map<String, String> headers = accept == null ? Collections.emptyMap() : Collections.singletonMap("accept", accept);
        return AdBlocker.shouldBlock(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        }, "https://page.org/");
    }

    @Test
    public void adBlockerLoadsLocalListOrFallbackHosts() throws Exception
    {
        Context ctx = RuntimeEnvironment.getApplication();
        init(ctx, "[Adblock Plus 2.0]\n||ads.test^\n||img.test^$image\nsite.test##.banner\n##.ad\n");
        assertTrue(blocks("https://ads.test/x.js", false, null));
        // Main-frame requests and non-http schemes are not blocked. doubleclick.net passes because
        // the local list was loaded, not the fallback hosts.
        assertFalse(blocks("https://ads.test/x.js", true, null));
        assertFalse(blocks("ftp://ads.test/x.js", false, null));
        assertFalse(blocks("https://doubleclick.net/x", false, null));
        // A $image rule applies when the Accept header names an image type or when the path ends
        // in an image extension, regardless of case. A .js path does not match.
        assertTrue(blocks("https://img.test/pic", false, "image/webp"));
        assertTrue(blocks("https://img.test/p.PNG", false, null));
        assertFalse(blocks("https://img.test/p.js", false, null));
        String script = AdBlocker.cosmeticFiltersScript("https://site.test/");
        assertTrue(script.contains(".banner{display:none!important}") && script.contains(AdBlocker.JS_BRIDGE_NAME));
        // A file: page gets no script.
        assertNull(AdBlocker.cosmeticFiltersScript("file:///x"));
        // The bridge takes names separated by newlines and returns CSS only for those with a rule.
        assertEquals(".ad{display:none!important}\n", new AdBlocker.JsBridge().css("https://o.com/", ".ad\n#y"));

        // Disabling turns off blocking, the cosmetic script and the bridge CSS.
        AdBlocker.setEnabled(ctx, false);
        assertFalse(blocks("https://ads.test/x.js", false, null));
        assertNull(AdBlocker.cosmeticFiltersScript("https://site.test/"));
        assertEquals("", new AdBlocker.JsBridge().css("https://o.com/", ".ad"));

        // A file starting with HTML is rejected as a list, which leaves blocking disabled. Once
        // re-enabled, the fallback hosts apply: they cover doubleclick.net subdomains, but not
        // ads.test from the rejected file.
        init(ctx, "<html>not a list</html>\n||ads.test^\n");
        assertFalse(AdBlocker.isEnabled());
        AdBlocker.setEnabled(ctx, true);
        assertTrue(blocks("https://sub.doubleclick.net/a.js", false, null));
        assertFalse(blocks("https://ads.test/x.js", false, null));
    }
}
