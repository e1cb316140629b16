/*
 * Tests request capture and cookie persistence in the browser under Robolectric, with the native
 * layer shadowed. The first test queues POST bodies through the page-side monitor and intercepts
 * requests in BibWebViewClient. It then checks what NetworkRequestsKeeper returns and starts a
 * download that takes the last kept request. The second test adds cookies of several lifetimes to
 * PersistentCookieStore and reads them back through new instances.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpCookie;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserSupportTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    static WebResourceRequest req(String url, String method)
    {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "*/*"); }
        };
    }

    private static HttpCookie cookie(String name, long maxAge)
    {
        HttpCookie c = new HttpCookie(name, "v");
        c.setMaxAge(maxAge);
        return c;
    }

    private List<String> persisted()
    {
        List<String> names = new ArrayList<>();
        // A new store reloads only what was persisted, so this returns the sorted names of the
        // saved cookies.
        for (HttpCookie c : new PersistentCookieStore(app).getCookies())
            names.add(c.getName());
        Collections.sort(names);
        return names;
    }

    @Before
    public void register()
    {
        // The shadowed natives are cleared and the registration callback is called before each
        // test.
        ShadowMyJavaNatives.reset();
        MyJavaNatives.onNativeFunctionsRegistered();
    }

    @Test
    public void postDataReachesKeptRequestsInOrderAndDownloadTakesIt()
    {
        String url = "https://a.test/form";
        WebView view = new WebView(app);
        NetworkRequestsKeeper keeper = new NetworkRequestsKeeper();
        BibWebViewClient client = new BibWebViewClient(app, view, keeper);
        // The monitor is the JavaScript interface that the client registered on the view under
        // this name.
        BibPostDataMonitor monitor = (BibPostDataMonitor) shadowOf(view)
                .getJavascriptInterface("postDataMonitor_D9A5FBEB963C4D06BFA19E4864D6E1FF");
        monitor.onBeforeSendPostData("POST", url, "a=1", url);
        monitor.onBeforeSendPostData("POST", url, "a=2", url);
        // The GET carries no body. The first POST takes "a=1" and the second takes "a=2", leaving
        // the monitor with nothing for the URL.
        client.shouldInterceptRequest(view, req(url, "GET"));
        client.shouldInterceptRequest(view, req(url, "POST"));
        client.shouldInterceptRequest(view, req(url, "POST"));
        assertFalse(monitor.containsPostDataForUrl(url));
        // Kept requests come back oldest first: the GET, then the first POST. Header values are
        // lists.
        NetworkRequestsKeeper.RequestInfo get = keeper.takeRequest(url);
        assertNull(get.postData);
        assertEquals(Arrays.asList("*/*"), get.requestHeaders.get("Accept"));
        assertEquals("a=1", keeper.takeRequest(url).postData);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The download takes the remaining POST, so nothing is left for the URL. The URL reaches
        // the shadowed natives and MyActivity is started.
        new BibDownloadListener(host, view, keeper).onDownloadStart(url, "UA", null, "application/zip", 10);
        assertNull(keeper.takeRequest(url));
        assertEquals(Arrays.asList(url), ShadowMyJavaNatives.downloads);
        assertEquals(MyActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // After eleven kept GETs, the oldest is expected to have been dropped while the next one
        // remains.
        for (int i = 0; i < 11; i++)
            client.shouldInterceptRequest(view, req("https://a.test/" + i, "GET"));
        assertNull(keeper.takeRequest("https://a.test/0"));
        assertEquals("https://a.test/1", keeper.takeRequest("https://a.test/1").url);
    }

    @Test
    public void cookiesWithExpiryPersistAcrossStores()
    {
        PersistentCookieStore store = new PersistentCookieStore(app);
        URI uri = URI.create("https://a.test/");
        // keep and short have positive lifetimes and are saved. The session cookie is not saved,
        // dropped is replaced with max-age 0 and unsaved, and removed is deleted explicitly.
        store.add(uri, cookie("keep", 3600));
        store.add(uri, cookie("session", -1));
        store.add(uri, cookie("short", 1));
        store.add(uri, cookie("dropped", 3600));
        store.add(uri, cookie("dropped", 0));
        store.add(uri, cookie("removed", 3600));
        store.remove(uri, cookie("removed", 3600));
        assertEquals(Arrays.asList("keep", "short"), persisted());
        assertTrue(store.getCookies().toString().contains("session"));

        // Idling the main looper for two seconds advances Robolectric's clock past short's
        // one-second expiry, so a new store skips it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("keep"), persisted());
        // The reloaded max-age is the remaining time, just under 3600 seconds.
        assertTrue(new PersistentCookieStore(app).getCookies().get(0).getMaxAge() > 3500);
        // removeAll also clears the saved map, so a new store loads nothing.
        store.removeAll();
        assertTrue(persisted().isEmpty());
    }
}
