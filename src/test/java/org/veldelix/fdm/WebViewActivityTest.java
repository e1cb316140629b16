/*
 * Robolectric tests that drive WebViewActivity, the app's tabbed in-app browser, through its own
 * views: the URL field, tab strip, progress bar, overflow menu and dialogs. Each test opens the
 * activity with the launch intent that Tools.showWebViewActivity builds, then acts on the visible
 * tab's WebView through its ShadowWebView and its WebViewClient and WebChromeClient. Calls the
 * activity makes into the native engine are caught by ShadowMyJavaNatives, and dark-mode calls by
 * ShadowWebSettingsCompat; register resets both before each test. Cookie, history, bookmark and
 * favicon stores are checked directly after each action.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.veldelix.fdm.BrowserSupportTest.req;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
    /**
     * The application's shadow queues the activities started with a FLAG_ACTIVITY_NEW_TASK-style
     * context start, which assertStarted reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; null in any test that never calls it, so tearDown checks for null before
     * driving the lifecycle.
     */
    private ActivityController<WebViewActivity> controller;

    @Before
    public void register()
    {
        // Null, not false, so the assertFalse in the theme test can only pass once the activity
        // has set the flag during setup.
        ShadowWebSettingsCompat.darkening = null;
        ShadowMyJavaNatives.reset();
        // Marks the native side as available; tests that need it off call
        // onNativeFunctionsUnregistered themselves.
        MyJavaNatives.onNativeFunctionsRegistered();
    }

    @After
    public void tearDown()
    {
        if (controller != null)
            controller.pause().stop().destroy();
        // Theme state is static and would leak into the next test; the theme test turns dark mode
        // on.
        AppEventsManager.notifyThemeChanged(false);
    }

    private void start(String url)
    {
        // A plain host activity is needed because showWebViewActivity starts the browser from an
        // Activity, and its shadow records the intent instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Tools.showWebViewActivity(host, url);
        // Building from the captured intent runs the activity's real launch path, so the URL (or
        // null) reaches it as a user launch would deliver it.
        controller = Robolectric.buildActivity(WebViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
    }

    private <T extends View> T find(int id)
    {
        return controller.get().findViewById(id);
    }

    private WebView web()
    {
        // Tabs are sibling WebViews in one container; only the selected one is VISIBLE.
        return visibleTab(controller.get());
    }

    static WebView visibleTab(Activity browser)
    {
        // Returns the first visible child, or null if every tab is hidden; the cast assumes the
        // container holds only WebViews.
        ViewGroup c = browser.findViewById(R.id.webViewContainer);
        for (int i = 0; i < c.getChildCount(); i++)
            if (c.getChildAt(i).getVisibility() == View.VISIBLE)
                return (WebView) c.getChildAt(i);
        return null;
    }

    private String loaded()
    {
        // The shadow keeps the last URL passed to loadUrl, so this reflects what the activity
        // asked to load, not any page content.
        return shadowOf(web()).getLastLoadedUrl();
    }

    private String field()
    {
        return ((EditText) find(R.id.editText)).getText().toString();
    }

    private void go(String text)
    {
        EditText e = find(R.id.editText);
        e.setText(text);
        // Fires the GO editor action as the keyboard would, which is how typed text is submitted.
        e.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private ViewGroup tab(int i)
    {
        return (ViewGroup) ((ViewGroup) find(R.id.tabStrip)).getChildAt(i);
    }

    private int look(int i)
    {
        // getCurrent picks the drawable for the tab's present state, and the default color of its
        // fill identifies how the tab is drawn; the tests compare these to tell the selected tab
        // from the rest.
        return ((GradientDrawable) tab(i).getBackground().getCurrent()).getColor().getDefaultColor();
    }

    private int tabs()
    {
        return ((ViewGroup) find(R.id.tabStrip)).getChildCount();
    }

    private View row(String title)
    {
        // Each call opens a fresh menu dialog, so rows reflect the state at the time of the call;
        // callers must fetch a row again after changing state.
        find(R.id.menuBtn).performClick();
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.menuItems);
        for (int i = 0; i < items.getChildCount(); i++) {
            View r = items.getChildAt(i);
            if (title.equals(((TextView) r.findViewById(R.id.menuItemTitle)).getText().toString()))
                return r;
        }
        // The message is the missing title, so a renamed menu item fails with that text.
        throw new AssertionError(title);
    }

    private void assertStarted(Class<? extends Activity> cls)
    {
        // Reads and consumes the next entry of the application's start queue; a second call sees
        // the following start, not the same one.
        assertEquals(cls.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intentTypedUrlAndSearchLoadInCurrentTab()
    {
        start("https://a.test/");
        WebView first = web();
        assertEquals(1, tabs());
        assertEquals("https://a.test/", loaded());
        go("b.test/x");
        assertEquals("https://b.test/x", loaded());
        // The space makes this a search even though it contains a dot; the query is form-encoded,
        // so the space becomes a plus.
        go("a.b c");
        assertEquals("https://www.google.com/search?q=a.b+c", loaded());
        go("cats");
        assertEquals("https://www.google.com/search?q=cats", loaded());
        go("ftp://c.test/f");
        assertEquals("ftp://c.test/f", loaded());
        // Every load above reused the same tab rather than opening a new one.
        assertSame(first, web());

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Shared text that is not a URL opens nothing.
        controller.newIntent(new Intent(share).putExtra(Intent.EXTRA_TEXT, "hello"));
        // A share replayed from the recents list is ignored, so old shares don't reopen tabs.
        controller.newIntent(new Intent(share).putExtra(Intent.EXTRA_TEXT, "https://e.test/")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(1, tabs());
        // Only a fresh share of a URL opens a new tab, which becomes selected and shows the URL in
        // the field.
        controller.newIntent(new Intent(share).putExtra(Intent.EXTRA_TEXT, "https://d.test/"));
        assertEquals(2, tabs());
        assertNotSame(first, web());
        assertEquals("https://d.test/", loaded());
        assertEquals("https://d.test/", field());
    }

    @Test
    public void tabsOpenSwitchCloseAndBack()
    {
        start("https://a.test/");
        WebView first = web();
        find(R.id.newTabBtn).performClick();
        assertEquals(2, tabs());
        WebView second = web();
        assertNotSame(first, second);
        // A new tab starts with an empty field and no load.
        assertEquals("", field());
        go("b.test");
        find(R.id.newTabBtn).performClick();
        WebView third = web();

        tab(0).findViewById(R.id.tabTitle).performClick();
        assertSame(first, web());
        assertEquals("https://a.test/", field());
        // Selecting tab 0 gives it the selected look while tabs 1 and 2 share the unselected one.
        assertNotEquals(look(0), look(1));
        assertEquals(look(1), look(2));
        tab(1).findViewById(R.id.tabTitle).performClick();
        assertSame(second, web());
        assertEquals(look(0), look(2));
        assertNotEquals(look(1), look(0));
        assertEquals("https://b.test", field());
        // Closing the selected middle tab selects the tab that followed it, and the closed WebView
        // is destroyed.
        tab(1).findViewById(R.id.closeTabBtn).performClick();
        assertSame(third, web());
        assertTrue(shadowOf(second).wasDestroyCalled());
        // Closing an unselected tab leaves the selection where it was.
        tab(0).findViewById(R.id.closeTabBtn).performClick();
        assertEquals(1, tabs());
        assertSame(third, web());
        // Closing the last tab does not leave the strip empty: a new blank tab replaces it.
        tab(0).findViewById(R.id.closeTabBtn).performClick();
        assertEquals(1, tabs());
        assertNotSame(third, web());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        find(R.id.newTabBtn).performClick();
        shadowOf(web()).setCanGoBack(true);
        // Back is consumed either way: with history it goes back in the tab, without history it
        // closes the tab.
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, tabs());
    }

    @Test
    public void progressStopAndRefresh()
    {
        start("https://a.test/");
        WebView wv = web();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        ProgressBar bar = find(R.id.progressBar);
        // The page must be marked started before progress changes show the bar.
        client.onPageStarted(wv, "https://a.test/", null);
        chrome.onProgressChanged(wv, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, find(R.id.stopBtn).getVisibility());
        assertEquals(View.GONE, find(R.id.refreshBtn).getVisibility());
        find(R.id.stopBtn).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, find(R.id.stopBtn).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.refreshBtn).getVisibility());

        // Reaching 100 hides the bar even without a stop.
        client.onPageStarted(wv, "https://a.test/", null);
        chrome.onProgressChanged(wv, 100);
        assertEquals(View.GONE, bar.getVisibility());

        // After a new tab is selected, the old tab's callbacks no longer drive the shared progress
        // bar or buttons.
        find(R.id.newTabBtn).performClick();
        client.onPageStarted(wv, "https://a.test/", null);
        chrome.onProgressChanged(wv, 30);
        assertEquals(View.GONE, bar.getVisibility());
        ((EditText) find(R.id.editText)).setText("c.test");
        // Refresh with edited field text loads that text, normalized as typed input, not a reload
        // of the old page.
        find(R.id.refreshBtn).performClick();
        assertEquals("https://c.test", loaded());
    }

    @Test
    public void pageClientRecordsVisitsAndHandsTorrentsToNative()
    {
        start("https://a.test/");
        WebView wv = web();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A visit records a history entry titled with the WebView's current title and puts the URL
        // in the field.
        client.doUpdateVisitedHistory(wv, "https://a.test/p", false);
        HistoryTools.Entry entry = HistoryTools.instance(app).entries().get(0);
        assertEquals("https://a.test/p", entry.url);
        assertEquals(wv.getTitle(), entry.title);
        assertEquals("https://a.test/p", field());
        shadowOf(wv).getWebChromeClient().onReceivedIcon(wv, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        // The icon is looked up by a different path on the same site, so the test expects icons to
        // be shared across pages of one host.
        assertNotNull(FaviconCache.instance(app).get("https://a.test/other"));
        // Revisiting the same URL and then getting a title updates the first entry instead of
        // leaving the old title.
        client.doUpdateVisitedHistory(wv, wv.getUrl(), false);
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, "Page A");
        assertEquals("Page A", HistoryTools.instance(app).entries().get(0).title);

        // Magnet and .torrent links are claimed by the stub's shouldOverrideUrlLoading, handed
        // over as downloads and bring MyActivity forward.
        assertTrue(client.shouldOverrideUrlLoading(wv, req("magnet:?xt=urn:btih:1", "GET")));
        assertTrue(client.shouldOverrideUrlLoading(wv, req("https://b.test/f.torrent", "GET")));
        assertEquals(Arrays.asList("magnet:?xt=urn:btih:1", "https://b.test/f.torrent"), ShadowMyJavaNatives.downloads);
        assertStarted(MyActivity.class);
        assertFalse(client.shouldOverrideUrlLoading(wv, req("https://b.test/page", "GET")));
        // An intent URL, here in upper case, is also kept out of the WebView but is not handed
        // over as a download, as the unchanged count shows.
        assertTrue(client.shouldOverrideUrlLoading(wv, req("INTENT://x#Intent;end", "GET")));
        assertEquals(2, ShadowMyJavaNatives.downloads.size());

        // Subresource requests are reported to the native side so it can spot media on the page.
        client.shouldInterceptRequest(wv, req("https://b.test/app.js", "GET"));
        assertEquals(Arrays.asList("https://b.test/app.js"), ShadowMyJavaNatives.bibRequests);
        MyJavaNatives.onNativeFunctionsUnregistered();
        // With the native side gone, torrent links load normally in the page.
        assertFalse(client.shouldOverrideUrlLoading(wv, req("magnet:?xt=urn:btih:2", "GET")));
    }

    @Test
    public void menuAddsRemovesBookmarkOpensBookmarksAndApp()
    {
        start("https://a.test/");
        BookmarkTools bookmarks = new BookmarkTools(app);
        View add = row("Add bookmark");
        assertTrue(add.isEnabled());
        add.performClick();
        // searchBookmark gives the list index, 0 here as the first bookmark, and -1 once removed.
        assertEquals(0, bookmarks.searchBookmark("https://a.test/").intValue());
        assertEquals(web().getTitle(), bookmarks.getTitleList().get(0));
        row("Remove bookmark").performClick();
        assertEquals(-1, bookmarks.searchBookmark("https://a.test/").intValue());
        ((EditText) find(R.id.editText)).setText("https://other.test/");
        // Add bookmark is disabled when the field no longer matches the loaded page.
        assertFalse(row("Add bookmark").isEnabled());

        row("Bookmarks").performClick();
        // The bookmark list is started for a result; its url extra is what the activity loads on
        // RESULT_OK.
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(BookmarkActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("url", "https://b.test/"));
        assertEquals("https://b.test/", loaded());

        row("Back to App").performClick();
        assertStarted(MyActivity.class);
    }

    @Test
    public void historyScreenReturnsUrlToCurrentTab() throws Exception
    {
        start("https://a.test/");
        // Reflection calls showHistory directly, as no menu row is used to reach it here.
        java.lang.reflect.Method show = WebViewActivity.class.getDeclaredMethod("showHistory");
        show.setAccessible(true);
        show.invoke(controller.get());
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(HistoryActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("url", "https://picked.example.net/page"));
        assertEquals("https://picked.example.net/page", loaded());
        assertEquals("https://picked.example.net/page", field());
    }

    @Test
    public void menuDownloadsNeedNativeAndHttpPage()
    {
        // Starting with no URL leaves no page, so the download rows are disabled.
        start(null);
        assertFalse(row("Download all links").isEnabled());
        assertFalse(row("Download media").isEnabled());
        // The stub's bibHasMedia accepts this address by its .mp4 ending.
        go("https://a.test/v.mp4");
        // Even on a media page the rows stay disabled while the native side is unregistered.
        MyJavaNatives.onNativeFunctionsUnregistered();
        assertFalse(row("Download all links").isEnabled());
        assertFalse(row("Download selected links").isEnabled());
        assertFalse(row("Download media").isEnabled());
        MyJavaNatives.onNativeFunctionsRegistered();

        View media = row("Download media");
        assertTrue(media.isEnabled());
        media.performClick();
        assertEquals(Arrays.asList("https://a.test/v.mp4"), ShadowMyJavaNatives.media);
        assertStarted(MyActivity.class);

        ShadowWebView page = shadowOf(web());
        row("Download all links").performClick();
        // The page script returns a JSON array of links; the javascript: entry and the duplicate
        // are dropped and the order of the rest is kept.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(
                "[\"https://a.test/1\",\"javascript:x\",\"https://a.test/1\",\"ftp://b.test/2\"]");
        assertEquals(Arrays.asList("https://a.test/1", "ftp://b.test/2"), ShadowMyJavaNatives.downloads);
        assertStarted(MyActivity.class);

        View selected = row("Download selected links");
        assertTrue(selected.isEnabled());
        selected.performClick();
        // The same collector script is reused with a flag limiting it to the selection.
        assertTrue(page.getLastEvaluatedJavascript().contains("selectedOnly = true"));
        // An empty array and a null result give different toasts, so the user can tell no links
        // from a failed script.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[]");
        assertEquals("No links in selection", ShadowToast.getTextOfLatestToast());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("Unable to collect links", ShadowToast.getTextOfLatestToast());
        // After navigating away, a late callback from the old page's script hands nothing over:
        // the count stays at the 2 links from above.
        go("https://c.test/");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("[\"https://c.test/3\"]");
        assertEquals(2, ShadowMyJavaNatives.downloads.size());
    }

    @Test
    public void desktopSiteSwitchesUserAgentAndReloads()
    {
        start("https://a.test/");
        WebView wv = web();
        WebSettings settings = wv.getSettings();
        String mobile = settings.getUserAgentString();
        View desktop = row("Desktop site");
        assertFalse(((CompoundButton) desktop.findViewById(R.id.menuItemSwitch)).isChecked());
        desktop.performClick();
        String agent = settings.getUserAgentString();
        // The desktop agent names a Linux desktop and drops the tokens sites use to detect Android
        // phones.
        assertTrue(agent, agent.contains("(X11; Linux x86_64)"));
        assertFalse(agent.contains("Android") || agent.contains(" Mobile") || agent.contains("Version/4.0"));
        assertTrue(settings.getUseWideViewPort());
        // The switch reloads the page once so the new agent takes effect.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://a.test/");
        // After load a script sets a 1280-pixel-wide viewport, since pages with a mobile viewport
        // tag would ignore the wide view port alone.
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("width=1280"));

        // The row is fetched again so its switch reflects the new state.
        desktop = row("Desktop site");
        assertTrue(((CompoundButton) desktop.findViewById(R.id.menuItemSwitch)).isChecked());
        desktop.performClick();
        // Turning it off restores the exact agent the WebView had before.
        assertEquals(mobile, settings.getUserAgentString());
        assertFalse(settings.getUseWideViewPort());
    }

    private void confirm(String item, int button)
    {
        row(item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs work the dialog buttons post to the main looper before the caller checks the
        // stores.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clearCookiesAndSiteDataAskFirstAndEmptyBothStores()
    {
        start("https://a.test/");
        android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();
        // The cast needs the default CookieHandler to be a java.net.CookieManager once the
        // activity is set up.
        CookieStore store = ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
        String[] toasts = {"Cookies cleared", "Site data cleared"};
        for (String item : new String[] {"Clear cookies", "Clear site data"}) {
            webCookies.setCookie("https://a.test/", "w=1");
            HttpCookie cookie = new HttpCookie("j", "1");
            // A positive max age keeps the cookie from counting as expired, so only clearing can
            // empty the store.
            cookie.setMaxAge(3600);
            store.add(URI.create("https://a.test/"), cookie);

            // Cancelling must leave cookies in both stores untouched.
            confirm(item, DialogInterface.BUTTON_NEGATIVE);
            assertEquals("w=1", webCookies.getCookie("https://a.test/"));
            assertEquals(1, store.getCookies().size());
            confirm(item, DialogInterface.BUTTON_POSITIVE);
            assertNull(webCookies.getCookie("https://a.test/"));
            assertTrue(store.getCookies().isEmpty());
            // A new PersistentCookieStore reads what was saved, so this checks the cleared state
            // was persisted too.
            assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
            assertEquals(item.equals("Clear cookies") ? toasts[0] : toasts[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void themeChangeRecreatesWithTabsAndLanguageResetsStrings()
    {
        start("https://a.test/");
        find(R.id.newTabBtn).performClick();
        go("b.test");
        WebViewActivity before = controller.get();
        // Taken before the change so the dark background can be shown to differ.
        int lightBackground = shadowOf(web()).getBackgroundColor();
        assertFalse(ShadowWebSettingsCompat.darkening);
        AppEventsManager.notifyThemeChanged(true);
        // The theme change recreates the activity through the main looper; idling lets that
        // finish.
        ShadowLooper.idleMainLooper();
        assertNotSame(before, controller.get());
        assertTrue(ShadowWebSettingsCompat.darkening);
        assertNotEquals(lightBackground, shadowOf(web()).getBackgroundColor());
        // The recreated activity restores both tabs and the selected tab's field text.
        assertEquals(2, tabs());
        assertEquals("https://b.test", field());

        EditText edit = find(R.id.editText);
        // Blanking the texts first proves the language change rewrites them rather than leaving
        // them as they were.
        edit.setHint("");
        TextView title = tab(0).findViewById(R.id.tabTitle);
        title.setText("");
        AppEventsManager.notifyInterfaceLanguageChanged();
        assertEquals("Enter URL", edit.getHint().toString());
        assertFalse(title.getText().toString().isEmpty());
    }
}
