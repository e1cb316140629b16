/*
 * Decides which WebView subresource requests to block and which page elements to hide with CSS,
 * using a filter engine built from a downloaded filter list. init starts the first load on a
 * single background thread. That load parses the cached list, or falls back to a bundled hosts
 * asset, publishes the engine through s_engine, and then asks maybeUpdateList whether a download
 * is due. Request interception calls shouldBlock and blockedResponse. Page loads inject the script
 * from cosmeticFiltersScript, which calls back into JsBridge for generic rules. Update scheduling
 * state is guarded by the class lock, while s_enabled and s_engine are read without it.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdBlocker {

    private static final String TAG = "AdBlocker";

    private static final String PREFERENCES = "browserSettings";
    private static final String ENABLED_KEY = "adBlockerEnabled";

    private static final String EASYLIST_URL = "https://easylist.to/easylist/easylist.txt";
    private static final String EASYLIST_FILE = "adblock/easylist.txt";
    private static final String FALLBACK_HOSTS_ASSET = "adblock/hosts.txt";

    /**
     * A list's own expiry is clamped to between one and fourteen days, with four days used when
     * the list gives none. No new download starts within an hour of the previous attempt, whether
     * it succeeded or not.
     */
    private static final long MIN_EXPIRES_MS = 24L * 3600 * 1000;
    private static final long MAX_EXPIRES_MS = 14L * 24 * 3600 * 1000;
    private static final long DEFAULT_EXPIRES_MS = 4L * 24 * 3600 * 1000;
    private static final long RETRY_AFTER_FAILURE_MS = 3600 * 1000;

    /**
     * Downloads below 100 KiB are rejected before parsing, so a short or truncated download is
     * discarded instead of replacing the cached list.
     */
    private static final int MIN_VALID_LIST_SIZE = 100 * 1024;

    /**
     * The injected script checks this id to avoid adding a second style element, and
     * cosmeticFiltersPresentScript tests for it.
     */
    private static final String STYLE_ELEMENT_ID = "fdm-adblock-css-6c1f2e";

    /**
     * Loading and every update share this one thread, so a parse at startup and a download never
     * run at the same time.
     */
    private static final ExecutorService s_executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    private static Context s_appContext;
    /**
     * Stays true until init reads the stored preference. It is volatile because request handling
     * and the bridge read it without taking the lock.
     */
    private static volatile boolean s_enabled = true;
    /**
     * The engine is replaced as a whole by loading or updating. Readers copy it into a local once,
     * so a swap mid-call cannot mix two engines.
     */
    private static volatile AdblockEngine s_engine;

    /**
     * These fields are guarded by the class lock. s_listLoaded becomes true only after a list file
     * parsed, so while only the fallback hosts are in use, file age does not hold back a download.
     */
    private static boolean s_initialized;
    private static boolean s_updateRunning;
    private static long s_listExpiresMs = DEFAULT_EXPIRES_MS;
    private static long s_lastUpdateAttempt;
    private static boolean s_listLoaded;

    private AdBlocker() {}

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The in-memory flag changes first so requests see it at once, and the preference is written
     * asynchronously with apply. Enabling also runs the download check that maybeUpdateList skips
     * while disabled.
     */
    public static void setEnabled(Context context, boolean enabled) {
        s_enabled = enabled;
        preferences(context).edit().putBoolean(ENABLED_KEY, enabled).apply();
        if (enabled)
            maybeUpdateList();
    }

    public static boolean isEnabled() {
        return s_enabled;
    }

    /**
     * Can be called repeatedly. Only the first call stores the application context and queues
     * loadFilters, while later calls only check whether an update is due. The first download is
     * scheduled from loadFilters, because maybeUpdateList returns while s_engine is null.
     */
    public static synchronized void init(Context context) {
        if (s_initialized) {
            maybeUpdateList();
            return;
        }
        s_initialized = true;
        s_appContext = context.getApplicationContext();
        s_enabled = preferences(context).getBoolean(ENABLED_KEY, true);
        s_executor.execute(AdBlocker::loadFilters);
    }

    /**
     * Main-frame navigations are never blocked, and requests arriving before the engine is loaded
     * are let through. Only http, https, ws and wss URLs reach the engine. A RuntimeException from
     * the engine is logged and the request is allowed.
     */
    public static boolean shouldBlock(WebResourceRequest request, String tabUrl) {
        if (!s_enabled || request.isForMainFrame())
            return false;

        AdblockEngine engine = s_engine;
        if (engine == null)
            return false;

        String url = request.getUrl().toString();
        String scheme = request.getUrl().getScheme();
        if (scheme == null)
            return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("ws") && !scheme.equals("wss"))
            return false;

        try {
            return engine.shouldBlock(url, tabUrl, requestTypes(request, scheme));
        } catch (RuntimeException e) {
            Log.w(TAG, "Filter error for " + url, e);
            return false;
        }
    }

    /**
     * An empty text/plain body returned in place of a blocked resource.
     */
    public static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Builds a self-invoking script that inserts one style element with the page-specific CSS.
     * When generic hiding is allowed for the page, the script also keeps adding generic rules for
     * the ids and classes it finds. Returns null when disabled, for non-http(s) URLs, before the
     * engine loads, on engine errors, or when there is neither CSS nor generic hiding to apply.
     */
    public static String cosmeticFiltersScript(String pageUrl) {
        if (!s_enabled || pageUrl == null)
            return null;

        String lowerCaseUrl = pageUrl.toLowerCase(Locale.ROOT);
        if (!lowerCaseUrl.startsWith("http:") && !lowerCaseUrl.startsWith("https:"))
            return null;

        AdblockEngine engine = s_engine;
        if (engine == null)
            return null;

        String css;
        boolean genericHiding;
        try {
            css = engine.cosmeticCss(pageUrl);
            genericHiding = engine.isGenericHidingAllowed(pageUrl);
        } catch (RuntimeException e) {
            Log.w(TAG, "Element hiding error for " + pageUrl, e);
            return null;
        }
        if (css == null && !genericHiding)
            return null;

        StringBuilder script = new StringBuilder(2048);
        script.append("(function(){");
        script.append("var id='").append(STYLE_ELEMENT_ID).append("';");
        script.append("function start(){");
        script.append("if(document.getElementById(id))return;");
        script.append("var root=document.documentElement;");
        script.append("var p=document.head||root;");
        // Before the document has any element, start returns false so the outer code retries on
        // DOMContentLoaded; a bare return means there is nothing more to do.
        script.append("if(!p)return false;");
        script.append("var s=document.createElement('style');");
        // jsString turns the CSS into a single-quoted literal so rule text cannot end the string
        // or the script.
        script.append("s.id=id;s.textContent=").append(jsString(css != null ? css : "")).append(';');
        script.append("p.appendChild(s);");
        if (genericHiding) {
            // The ids and classes found on the page are sent in batches to the JS bridge, which
            // returns only the generic rules that match them.
            script.append("var b=window.").append(JS_BRIDGE_NAME).append(";if(!b)return;");
            // seen stops any id or class name from being sent twice on a page, and pending holds
            // names not yet sent.
            script.append("var seen=new Set(),pending=[],timer=0;");
            script.append("function add(n){if(!seen.has(n)){seen.add(n);pending.push(n);}}");
            script.append("function collect(e){");
            script.append("if(typeof e.id==='string'&&e.id)add('#'+e.id);");
            script.append("var c=e.classList;if(c)for(var i=0;i<c.length;i++)add('.'+c[i]);}");
            script.append("function scan(r){if(r.nodeType!==1)return;collect(r);");
            script.append("var l=r.querySelectorAll('[id],[class]');");
            script.append("for(var i=0;i<l.length;i++)collect(l[i]);}");
            // Names are joined with newlines to match the split in JsBridge.css, and any returned
            // rules go into the same style element as a new text node.
            script.append(
                    "function flush(){timer=0;if(!pending.length)return;var c=b.css(location.href,pending.join('\\n'));pending=[];if(c)s.appendChild(document.createTextNode(c));}");
            script.append("scan(root);flush();");
            // Both added nodes and id/class changes on existing nodes are observed.
            script.append("new MutationObserver(function(ms){for(var i=0;i<ms.length;i++){");
            script.append("var m=ms[i];");
            script.append("if(m.type==='attributes'){if(m.target.nodeType===1)collect(m.target);}");
            script.append("else for(var j=0;j<m.addedNodes.length;j++)scan(m.addedNodes[j]);}");
            // The first new name after a flush schedules the next flush 50 ms later, and names
            // found in the meantime go into that same call.
            script.append("if(pending.length&&!timer)timer=setTimeout(flush,50);})");
            script.append(".observe(root,{childList:true,subtree:true,attributes:true,attributeFilter:['id','class']});");
        }
        // start runs once immediately and, if it returned false, again when the DOM is ready.
        script.append("}if(start()===false)document.addEventListener('DOMContentLoaded',start);})();");
        return script.toString();
    }

    /**
     * Evaluates to true when the style element exists, so the caller can tell whether the current
     * document already received the script.
     */
    public static String cosmeticFiltersPresentScript() {
        return "!!document.getElementById('" + STYLE_ELEMENT_ID + "')";
    }

    private static int requestTypes(WebResourceRequest request, String scheme) {
        if (scheme.startsWith("ws"))
            return AdblockEngine.TYPE_WEBSOCKET;

        String accept = null;
        boolean ranged = false;
        Map<String, String> headers = request.getRequestHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() == null)
                    continue;
                // Header names match case-insensitively, and if Accept appears more than once
                // under different casing the last one seen wins.
                if (header.getKey().equalsIgnoreCase("Accept"))
                    accept = header.getValue();
                else if (header.getKey().equalsIgnoreCase("Range"))
                    ranged = true;
            }
        }

        if (accept != null) {
            String mime = accept.toLowerCase(Locale.ROOT);
            if (mime.startsWith("text/css"))
                return AdblockEngine.TYPE_STYLESHEET;
            if (mime.startsWith("text/html"))
                return AdblockEngine.TYPE_SUBDOCUMENT;
            if (mime.startsWith("image/"))
                return AdblockEngine.TYPE_IMAGE;
        }

        String path = request.getUrl().getPath();
        String extension = "";
        if (path != null) {
            int slash = path.lastIndexOf('/');
            // A dot counts only after the last slash, so /v1.2/file yields no extension while
            // /a/b.tar.gz yields gz.
            int dot = path.lastIndexOf('.');
            if (dot > slash)
                extension = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        switch (extension) {
            case "css": return AdblockEngine.TYPE_STYLESHEET;
            case "js":
            case "mjs": return AdblockEngine.TYPE_SCRIPT;
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "webp":
            case "avif":
            case "bmp":
            case "ico":
            case "svg": return AdblockEngine.TYPE_IMAGE;
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot": return AdblockEngine.TYPE_FONT;
            case "mp3":
            case "ogg":
            case "aac":
            case "m4a": return AdblockEngine.TYPE_MEDIA;
            case "mp4":
            case "webm":
            case "m4v":
            case "m4s":
            case "mpd":
            case "m3u8":
            case "ts": return AdblockEngine.TYPE_MEDIA;
        }

        // A Range header with an unrecognized extension gets the same code as the audio and video
        // extensions above.
        if (ranged)
            return AdblockEngine.TYPE_MEDIA;

        return AdblockEngine.TYPE_UNKNOWN;
    }

    private static String jsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('\'');
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\'': sb.append("\\'"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '<': sb.append("\\x3c"); break;
            case '\u2028':
            case '\u2029':
                sb.append(String.format("\\u%04x", (int)c)); break;
            default: sb.append(c); break;
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    private static File listFile(Context context) {
        return new File(context.getFilesDir(), EASYLIST_FILE);
    }

    /**
     * Reads the context under the lock because init writes it there. A cached list that fails to
     * open or parse is dropped in favour of the bundled hosts. onListLoaded runs only for the
     * cached list.
     */
    private static void loadFilters() {
        Context context;
        synchronized (AdBlocker.class) {
            context = s_appContext;
        }

        AdblockEngine engine = null;
        File list = listFile(context);
        if (list.isFile()) {
            try {
                engine = parseList(new FileInputStream(list));
                onListLoaded(engine);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Failed to load the cached filter list", e);
                engine = null;
            }
        }

        if (engine == null)
            engine = loadFallbackHosts(context);
        s_engine = engine;

        // Runs after s_engine is set, since maybeUpdateList returns while it is null.
        maybeUpdateList();
    }

    /**
     * Reads one host per line, cutting text after # and skipping blank lines, and lowercases each.
     * A read error keeps the hosts added before it.
     */
    private static AdblockEngine loadFallbackHosts(Context context) {
        AdblockEngine.Builder builder = new AdblockEngine.Builder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open(FALLBACK_HOSTS_ASSET), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int comment = line.indexOf('#');
                if (comment != -1)
                    line = line.substring(0, comment);
                line = line.trim().toLowerCase(Locale.ROOT);
                if (!line.isEmpty())
                    builder.addHost(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "Failed to load the fallback hosts list", e);
        }
        return builder.build();
    }

    /**
     * Closing the reader also closes input, including when the first line lacks the [Adblock
     * header and IOException is thrown.
     */
    private static AdblockEngine parseList(InputStream input) throws IOException {
        long start = System.currentTimeMillis();
        AdblockEngine.Builder builder = new AdblockEngine.Builder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String firstLine = reader.readLine();
            if (firstLine == null || !firstLine.contains("[Adblock"))
                throw new IOException("Not an Adblock Plus filter list");
            String line;
            while ((line = reader.readLine()) != null)
                builder.addRule(line);
        }
        AdblockEngine engine = builder.build();
        Log.i(TAG, "Filter list parsed in " + (System.currentTimeMillis() - start) + " ms: "
                + engine.networkFiltersCount() + " network, " + engine.cosmeticFiltersCount() + " element hiding filters");
        return engine;
    }

    /**
     * Clamps the list's expiry into the min and max, using the default for zero or negative
     * values. For example, 30 days becomes 14 days and 6 hours becomes 1 day.
     */
    private static synchronized void onListLoaded(AdblockEngine engine) {
        s_listLoaded = true;
        long expires = engine.expiresMs();
        if (expires <= 0)
            expires = DEFAULT_EXPIRES_MS;
        s_listExpiresMs = Math.max(MIN_EXPIRES_MS, Math.min(MAX_EXPIRES_MS, expires));
    }

    /**
     * Skips when not initialized, when disabled, while an update is queued or running, or before
     * any engine is loaded. It also skips within an hour of the last attempt, and while a parsed
     * list file is younger than its expiry. The attempt time is recorded before the download, so a
     * failure also waits an hour.
     */
    private static synchronized void maybeUpdateList() {
        if (!s_initialized || !s_enabled || s_updateRunning || s_appContext == null || s_engine == null)
            return;
        long now = System.currentTimeMillis();
        if (now - s_lastUpdateAttempt < RETRY_AFTER_FAILURE_MS)
            return;
        File list = listFile(s_appContext);
        if (s_listLoaded && list.isFile() && now - list.lastModified() < s_listExpiresMs)
            return;
        s_updateRunning = true;
        s_lastUpdateAttempt = now;
        Context context = s_appContext;
        // s_updateRunning is cleared in finally under the lock, so an exception inside updateList
        // does not block later updates.
        s_executor.execute(() -> {
            try {
                updateList(context);
            } finally {
                synchronized (AdBlocker.class) {
                    s_updateRunning = false;
                }
            }
        });
    }

    /**
     * Downloads into a .tmp file, checks its size and parses it before touching the cached list. A
     * failed download or an unparsable list therefore leaves the old file and engine untouched.
     * The new engine is published only after the rename succeeds, and a leftover temp file is
     * deleted in finally.
     */
    private static void updateList(Context context) {
        File list = listFile(context);
        File temp = new File(list.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            File dir = list.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Can't create " + dir);

            connection = (HttpURLConnection) new URL(EASYLIST_URL).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(60 * 1000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + status);

            long total = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    total += read;
                }
            }
            if (total < MIN_VALID_LIST_SIZE)
                throw new IOException("The downloaded list is too small: " + total + " bytes");

            AdblockEngine engine = parseList(new FileInputStream(temp));

            if (list.exists() && !list.delete())
                throw new IOException("Can't replace " + list);
            if (!temp.renameTo(list))
                throw new IOException("Can't rename " + temp);
            // Resets the file time that maybeUpdateList compares with s_listExpiresMs when
            // deciding whether to download again.
            list.setLastModified(System.currentTimeMillis());

            // Expiry is updated before the engine is published, so both reflect the same list.
            onListLoaded(engine);
            s_engine = engine;
            Log.i(TAG, "Filter list updated");
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Failed to update the filter list", e);
        } finally {
            if (connection != null)
                connection.disconnect();
            if (temp.exists())
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
        }
    }

    /**
     * Called from page JavaScript by the generic hiding script, which looks it up as
     * window.fdmAdblock_6c1f2e9a. It reads the same s_enabled and s_engine as the rest of the
     * class.
     */
    public static final class JsBridge {

        /**
         * Splits the newline-joined names from flush, keeps at most MAX_BRIDGE_NAMES of them, and
         * returns the matching generic rules. A disabled blocker, missing input or an engine error
         * yields an empty string, which the script treats as nothing to add.
         */
        @JavascriptInterface
        public String css(String pageUrl, String classesAndIds) {
            AdblockEngine engine = s_engine;
            if (!s_enabled || engine == null || pageUrl == null || classesAndIds == null || classesAndIds.isEmpty())
                return "";

            String[] names = classesAndIds.split("\n");
            if (names.length > MAX_BRIDGE_NAMES)
                names = Arrays.copyOf(names, MAX_BRIDGE_NAMES);

            try {
                return engine.genericCssForNames(pageUrl, names);
            } catch (RuntimeException e) {
                Log.w(TAG, "Element hiding error for " + pageUrl, e);
                return "";
            }
        }
    }

    /**
     * The window property under which the injected script finds JsBridge.
     */
    public static final String JS_BRIDGE_NAME = "fdmAdblock_6c1f2e9a";

    /**
     * Names beyond this count in one bridge call are dropped.
     */
    private static final int MAX_BRIDGE_NAMES = 20000;
}
