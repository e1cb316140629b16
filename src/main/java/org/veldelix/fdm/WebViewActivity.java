/*
 * A tabbed in-app browser: each tab pairs a WebView in a shared FrameLayout with a title view in a
 * horizontal tab strip, and at most one tab's WebView is current, visible and resumed at a time.
 * URLs arrive from the address field, from intents with an EXTRA_OPEN_URL extra or shared plain
 * text, from bookmark or history results and from the clipboard on first focus, and are loaded
 * through loadUrlInCurrentTab. MyWebViewClient and each tab's WebChromeClient keep per-tab
 * loading, progress, address and title current, and they refresh the toolbar only for events from
 * the current WebView. A menu shown through BrowserMenuSheet offers bookmarks, desktop-site mode,
 * cookie and storage clearing, and passing page links or media to MyJavaNatives download
 * functions. The tab list, addresses and desktop flags are written to the instance state bundle
 * and rebuilt by restoreTabs during onCreate.
 */
package org.veldelix.fdm;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class WebViewActivity extends BrowserThemeActivity {
    /**
     * Static flag shared by every instance: set true at the start of onCreate, before
     * super.onCreate, and set false in onDestroy.
     */
    public static boolean m_isCreated = false;
    /**
     * Bundle keys written by onSaveInstanceState and read by restoreTabs: the selected tab's index
     * and the list of per-tab bundles.
     */
    private static final String SELECTED_TAB_STATE = "selectedBrowserTab";
    private static final String TABS_STATE = "browserTabs";
    /**
     * Tabs in strip order; createTab appends to this list and to m_tabStrip together, and
     * destroyTab removes the strip view, so the saved selected index refers to positions in this
     * list.
     */
    private final ArrayList<BrowserTab> m_tabs = new ArrayList<>();
    private EditText m_editText;
    /**
     * WebView of the selected tab, assigned only in selectTab and cleared in closeTab and
     * onDestroy; many methods call findTab on it and dereference the result, so they rely on a tab
     * being selected.
     */
    private WebView m_currentWebView;
    private Button m_menuBtn;
    private Button m_refreshBtn;
    private Button m_stopBtn;
    private ProgressBar m_progressBar;
    private FrameLayout m_webViewContainer;
    private LinearLayout m_tabStrip;
    private HorizontalScrollView m_tabScroll;
    /**
     * True between onResume and onPause; selectTab resumes a newly shown WebView only while this
     * is set, so a tab switch made in the background leaves it paused.
     */
    private boolean m_resumed;

    public BookmarkTools bookmarkTools;

    // 'true' only on first ever viewing
    public static boolean firstOpening = true;
    /**
     * Last URL written by updateToolbar, by a bookmark or history result, or by the clipboard
     * check on first focus.
     */
    String current_page_url = "";

    // 'true' only if "auto-paste from clipboard" feature allowed
    public boolean m_allowAutoPasteFromClipboard = true;

    /**
     * Per-tab state. address holds the address field text while the tab is not selected; loading
     * and progress drive the toolbar; mobileUserAgent is the WebView's default user agent captured
     * at creation so desktop mode can be switched back.
     */
    private static class BrowserTab {
        WebView webView;
        View tabView;
        TextView titleView;
        String address = "";
        boolean loading;
        /**
         * Starts at 100 so a fresh tab shows no progress bar before its first page starts.
         */
        int progress = 100;
        boolean desktopSite;
        String mobileUserAgent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Lets the activity draw the system bar backgrounds itself and turns off the translucent
        // status bar before the content view is set.
        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        m_isCreated = true;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        bookmarkTools = new BookmarkTools(getApplicationContext());

        // Installs a process-wide java.net cookie handler backed by PersistentCookieStore that
        // accepts every cookie; it is separate from the WebView cookie manager, which is why
        // clearBrowserData empties both.
        PersistentCookieStore cookieStore = new PersistentCookieStore(this);
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(cookieManager);

        m_refreshBtn = findViewById(R.id.refreshBtn);
        m_stopBtn = findViewById(R.id.stopBtn);
        m_progressBar = findViewById(R.id.progressBar);
        // The address field, the container and the tab strip must all be looked up before
        // restoreTabs, because createTab adds views to the container and strip and selectTab
        // writes into the address field.
        m_editTextInit();
        m_menuBtnInit();
        m_webViewContainer = findViewById(R.id.webViewContainer);
        m_tabStrip = findViewById(R.id.tabStrip);
        m_tabScroll = findViewById(R.id.tabScroll);

        // restoreTabs always leaves at least one tab selected, so m_currentWebView is non-null for
        // the focus and intent handling below.
        restoreTabs(savedInstanceState);

        AppEventsManager.registerReceiver(this, true);

        // Intents are processed only on a fresh start; after recreation the tabs come from saved
        // state, and handling the same intent again would open its URL a second time.
        if (savedInstanceState == null && getIntent() != null) {
            processIntent(getIntent());
        }

        if (savedInstanceState == null) {
            if (m_allowAutoPasteFromClipboard)
                m_editText.requestFocus();
            else
                m_currentWebView.requestFocus();
        }

        // When the native functions are not registered yet, the main activity is brought up.
        if (!MyJavaNatives.nativeFunctionsRegistered)
            Tools.showMainActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return it rather than the one that first
        // launched the activity.
        setIntent(intent);
        processIntent(intent);
    }

    protected void processIntent(Intent intent) {

        if (intent == null)
            return;

        // Intents replayed when the app is reopened from the recent-apps list are ignored, so an
        // old shared URL does not open again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            return;

        String url = intent.getStringExtra("EXTRA_OPEN_URL");
        if (url == null || url.isEmpty()) {
            String selfPackage = getPackageName();
            String action = intent.getAction();
            String type = intent.getType();

            if (action == null)
                return;

            if ((action.equals(Intent.ACTION_SEND) ||
                    action.equals(selfPackage + ".internal.browser.intent.action.SEND")) &&
                    type != null)
            {
                if ("text/plain".equals(type))
                    url = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }

        if (isOkUrl(url)) {
            // Turning off auto-paste keeps the first-focus clipboard check from replacing the
            // address that is about to be loaded.
            m_allowAutoPasteFromClipboard = false;
            // The current tab is reused only when it has no loaded page and an empty address
            // field; otherwise the URL goes to a new selected tab.
            if (m_currentWebView.getUrl() != null || !m_editText.getText().toString().isEmpty()) {
                selectTab(createTab());
            }
            loadUrlInCurrentTab(url);
        }
    }

    @Override
    protected void onDestroy() {

        AppEventsManager.registerReceiver(this, false);
        m_isCreated = false;
        // The current-view reference is dropped before every tab's WebView is destroyed and the
        // list cleared.
        m_currentWebView = null;
        for (BrowserTab tab : m_tabs) {
            destroyTab(tab);
        }
        m_tabs.clear();
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Reports to native code that this activity became visible; onStop passes the same first
        // argument with true.
        MyJavaNatives.waOnActivityStopped(1, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyJavaNatives.waOnActivityStopped(1, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the current WebView is resumed; the others stay paused from createTab or selectTab.
        m_resumed = true;
        if (m_currentWebView != null)
            m_currentWebView.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared before pausing so a tab switch made while paused does not resume the new
        // WebView.
        m_resumed = false;
        if (m_currentWebView != null)
            m_currentWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the startActivityForResult of the bookmarks menu item and of
        // showHistory.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            // handle back from bookmarks or history
            current_page_url = data.getStringExtra("url");
            m_editText.setText(current_page_url);
            loadLink();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.v("[DEBUG]", "onSaveInstanceState");
        super.onSaveInstanceState(outState);

        // The address field is copied into the selected tab first, because a tab's address is
        // otherwise only synced when switching tabs.
        BrowserTab selectedTab = findTab(m_currentWebView);
        selectedTab.address = m_editText.getText().toString();

        ArrayList<Bundle> tabs = new ArrayList<>();
        // One bundle per tab holding WebView history plus address and desktop flag; with three
        // tabs and the second selected, the list holds three bundles and the stored index is 1.
        for (BrowserTab tab : m_tabs) {
            Bundle tabState = new Bundle();
            // createTab disables automatic view state saving, so this explicit saveState is how
            // each tab's history survives recreation.
            tab.webView.saveState(tabState);
            tabState.putString("address", tab.address);
            tabState.putBoolean("desktopSite", tab.desktopSite);
            tabs.add(tabState);
        }
        outState.putParcelableArrayList(TABS_STATE, tabs);
        outState.putInt(SELECTED_TAB_STATE, m_tabs.indexOf(selectedTab));
    }

    /**
     * Looks up the address field, applies translated strings and wires the keyboard Go action.
     */
    private void m_editTextInit() {

        m_editText = findViewById(R.id.editText);

        setStrings();

        m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go loads the typed text and hides the keyboard; returning false still lets the
                // default editor action handling run.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loadLink();

                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
                return false;
            }
        });

        m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
    }

    /**
     * Wires the menu button: each click builds a fresh menu whose titles, enabled states and
     * checks reflect the current tab at that moment.
     */
    private void m_menuBtnInit() {

        m_menuBtn = findViewById(R.id.menuBtn);

        m_menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(WebViewActivity.this, v);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.main_menu, popup.getMenu());

                // The translated text has its %1 placeholder filled with the application name.
                popup.getMenu().findItem(R.id.backToFdm).
                    setTitle(MyJavaNatives.waQtStringArg(MyJavaNatives.translate("Browser MainMenu", "Back to %1"), MyJavaNatives.waAppName(true)));

                popup.getMenu().findItem(R.id.bookmarks).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Bookmarks"));

                popup.getMenu().findItem(R.id.downloadMedia).
                    setTitle(MyJavaNatives.translate("Browser MainMenu", "Download media"));

                // Link downloads need the native functions and a current page with an http, https
                // or ftp URL.
                boolean canDownloadPageLinks = MyJavaNatives.nativeFunctionsRegistered &&
                        isOkUrl(m_currentWebView.getUrl());

                popup.getMenu().findItem(R.id.downloadAllLinks).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Download all links")).
                        setEnabled(canDownloadPageLinks);

                popup.getMenu().findItem(R.id.downloadSelectedLinks).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Download selected links")).
                        setEnabled(canDownloadPageLinks);

                popup.getMenu().findItem(R.id.desktopSite).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Desktop site")).
                        setChecked(findTab(m_currentWebView).desktopSite);

                popup.getMenu().findItem(R.id.clearCookies).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Clear cookies"));

                popup.getMenu().findItem(R.id.clearSiteData).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Clear site data"));

                // The bookmark item is enabled only when the address field matches the loaded
                // page, and its title says Remove when that URL is already bookmarked.
                boolean canAddToBookmark = canAddBookmark();
                if (canAddToBookmark)
                {
                    boolean bookmarked = isCurrentPageBookmarked();
                    if (bookmarked)
                        popup.getMenu().findItem(R.id.addBookmark).
                            setTitle(MyJavaNatives.translate("Browser MainMenu", "Remove bookmark"));
                    else
                        popup.getMenu().findItem(R.id.addBookmark).
                            setTitle(MyJavaNatives.translate("Browser MainMenu", "Add bookmark"));
                    popup.getMenu().findItem(R.id.addBookmark).setEnabled(true);
                }else
                {
                    popup.getMenu().findItem(R.id.addBookmark).
                        setTitle(MyJavaNatives.translate("Browser MainMenu", "Add bookmark"));
                    popup.getMenu().findItem(R.id.addBookmark).setEnabled(false);
                }

                // Media download is offered only when native code reports media for the current
                // page URL.
                boolean isDownloadAvailable =
                        (MyJavaNatives.nativeFunctionsRegistered &&
                        MyJavaNatives.bibHasMedia(m_currentWebView.getUrl()));

                popup.getMenu().findItem(R.id.downloadMedia).setEnabled(isDownloadAvailable);

                //the menu sheet passes each clicked item to this listener
                PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.addBookmark: {
                                addBookmarkClick();
                                return true;
                            }
                            case R.id.backToFdm: {
                                Tools.showMainActivity(WebViewActivity.this);
                                return true;
                            }
                            case R.id.bookmarks: {
                                Intent intent = new Intent(WebViewActivity.this, BookmarkActivity.class);
                                startActivityForResult(intent, 1);
                                return true;
                            }
                            case R.id.clearCookies: {
                                confirmClearCookies();
                                return true;
                            }
                            case R.id.clearSiteData: {
                                confirmClearSiteData();
                                return true;
                            }
                            case R.id.desktopSite: {
                                // Stops the current load, switches user agent and viewport
                                // settings, then reloads so the server receives the new user
                                // agent.
                                BrowserTab tab = findTab(m_currentWebView);
                                tab.webView.stopLoading();
                                setDesktopSite(tab, !tab.desktopSite);
                                tab.webView.reload();
                                return true;
                            }
                            case R.id.downloadAllLinks: {
                                downloadPageLinks(false);
                                return true;
                            }
                            case R.id.downloadMedia: {
                                MyJavaNatives.bibDownloadMedia(m_currentWebView.getUrl());
                                // After handing the page URL to native code the main activity is
                                // shown.
                                Tools.showMainActivity(WebViewActivity.this);
                                return true;
                            }
                            case R.id.downloadSelectedLinks: {
                                downloadPageLinks(true);
                                return true;
                            }
                            default:
                                break;
                        }
                        return false;
                    }
                };

                // The PopupMenu is never shown itself; its inflated menu and the click listener
                // are passed to BrowserMenuSheet for display.
                BrowserMenuSheet.show(WebViewActivity.this, popup.getMenu(), listener);
            }
        });
    }

    /**
     * Runs a script in the current page to collect link URLs and passes them to native code with
     * each URL's WebView cookies, the tab's user agent and the page as referer. The page URL and
     * user agent are captured before the asynchronous script runs so the callback can check the
     * page has not changed.
     */
    private void downloadPageLinks(boolean selectionOnly) {
        WebView webView = m_currentWebView;
        String pageUrl = webView.getUrl();
        String userAgent = webView.getSettings().getUserAgentString();
        if (!MyJavaNatives.nativeFunctionsRegistered || !isOkUrl(pageUrl))
            return;

        // With selectionOnly true only anchors intersecting a non-collapsed selection range are
        // taken; with false every anchor href and image src is taken. Only http, https or ftp URLs
        // are returned, as a JSON array.
        String js = "(function() {" +
                "var selectedOnly = " + selectionOnly + ";" +
                "var selection = window.getSelection();" +
                "var nodes = document.querySelectorAll(selectedOnly ? 'a[href]' : 'a[href], img[src]');" +
                "var links = [];" +
                "for (var i = 0; i < nodes.length; ++i) {" +
                "var node = nodes[i];" +
                "if (selectedOnly) {" +
                "var included = false;" +
                "for (var j = 0; selection && j < selection.rangeCount; ++j) {" +
                "var range = selection.getRangeAt(j);" +
                "if (!range.collapsed && range.intersectsNode(node)) { included = true; break; }" +
                "}" +
                "if (!included) continue;" +
                "}" +
                "var url = node.tagName === 'IMG' ? node.src : node.href;" +
                "if (/^(https?|ftp):\\/\\//i.test(url)) links.push(url);" +
                "}" +
                "return links;" +
                "})()";

        webView.evaluateJavascript(js, result -> {
            // The callback runs later, so it gives up if the activity is finishing, the tab was
            // closed, the tab navigated away from the captured page or native functions are gone.
            if (isFinishing() || isDestroyed() || findTab(webView) == null ||
                    !pageUrl.equals(webView.getUrl()) || !MyJavaNatives.nativeFunctionsRegistered) {
                return;
            }

            try {
                JSONArray jsonLinks = new JSONArray(result);
                // LinkedHashSet removes duplicates but keeps document order; a link appearing
                // three times is sent once at its first position.
                LinkedHashSet<String> links = new LinkedHashSet<>();
                for (int i = 0; i < jsonLinks.length(); i++) {
                    String link = jsonLinks.getString(i);
                    if (isOkUrl(link))
                        links.add(link);
                }

                if (links.isEmpty()) {
                    Toast.makeText(this, selectionOnly
                            ? MyJavaNatives.translate("Browser", "No links in selection")
                            : MyJavaNatives.translate("Browser", "No links found"),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                String[] urls = links.toArray(new String[0]);
                // Parallel array: cookies[i] holds the WebView cookie string for urls[i].
                String[] cookies = new String[urls.length];
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                for (int i = 0; i < urls.length; ++i)
                    cookies[i] = cookieManager.getCookie(urls[i]);
                // Minimal HTTP header block with a fixed request line, carrying the tab's user
                // agent and the page URL as referer, ending with the blank line.
                String requestData = "GET / HTTP/1.1\r\n" +
                        "User-Agent: " + userAgent + "\r\n" +
                        "Referer: " + pageUrl + "\r\n\r\n";
                MyJavaNatives.bibDownloadLinks(urls, cookies, requestData, pageUrl);
                Tools.showMainActivity(this);
            } catch (JSONException e) {
                Toast.makeText(this,
                        MyJavaNatives.translate("Browser", "Unable to collect links"),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Clears cookies only after the user confirms with YES; NO just dismisses.
     */
    private void confirmClearCookies() {
        new AlertDialog.Builder(this)
                .setTitle(MyJavaNatives.translate("Browser MainMenu", "Clear cookies"))
                .setMessage(MyJavaNatives.translate("Browser",
                        "Clear all browser cookies? This will sign you out of websites."))
                .setPositiveButton(MyJavaNatives.translate("Browser", "YES"),
                        (dialog, which) -> clearCookies())
                .setNegativeButton(MyJavaNatives.translate("Browser", "NO"), null)
                .show();
    }

    /**
     * Same confirmation as for cookies, but YES also deletes website storage.
     */
    private void confirmClearSiteData() {
        new AlertDialog.Builder(this)
                .setTitle(MyJavaNatives.translate("Browser MainMenu", "Clear site data"))
                .setMessage(MyJavaNatives.translate("Browser",
                        "Clear all browser cookies and website storage? This will sign you out of websites and remove saved website data."))
                .setPositiveButton(MyJavaNatives.translate("Browser", "YES"),
                        (dialog, which) -> clearBrowserData(true))
                .setNegativeButton(MyJavaNatives.translate("Browser", "NO"), null)
                .show();
    }

    private void clearCookies() {
        clearBrowserData(false);
    }

    /**
     * Stops every tab and marks it not loading before clearing, then empties the java.net cookie
     * store and the WebView cookies, plus all WebStorage data when clearWebStorage is true. The
     * toast appears from the WebView removal callback, after flush has written the cleared cookie
     * state.
     */
    private void clearBrowserData(boolean clearWebStorage) {
        for (BrowserTab tab : m_tabs) {
            tab.webView.stopLoading();
            tab.loading = false;
        }
        updateToolbar();

        if (clearWebStorage)
            WebStorage.getInstance().deleteAllData();

        CookieHandler defaultCookieHandler = CookieHandler.getDefault();
        // The java.net store is only cleared when the default handler is a java.net CookieManager,
        // as installed in onCreate.
        if (defaultCookieHandler instanceof CookieManager)
            ((CookieManager) defaultCookieHandler).getCookieStore().removeAll();

        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.removeAllCookies(cleared -> {
            cookieManager.flush();
            Toast.makeText(getApplicationContext(), clearWebStorage
                            ? MyJavaNatives.translate("Browser", "Site data cleared")
                            : MyJavaNatives.translate("Browser", "Cookies cleared"),
                    Toast.LENGTH_SHORT).show();
        });
    }

    private String getUrl4Bookmark() {
        return m_currentWebView.getUrl();
    }

    /**
     * True only when the WebView has a URL and the address field holds exactly that URL; typed
     * text not yet loaded disables bookmarking.
     */
    private boolean canAddBookmark() {
        String url4bmk = getUrl4Bookmark();
        String currUrl = m_editText.getText().toString();
        return url4bmk != null && currUrl.equals(url4bmk);
    }

    private boolean isCurrentPageBookmarked() {
        String url4bmk = getUrl4Bookmark();
        Integer index = bookmarkTools.searchBookmark(url4bmk);
        // searchBookmark's index is treated as found when zero or greater.
        return (index.intValue() >= 0);
    }

    /**
     * Toggles the bookmark for the current page: removes it at its found index, or adds it with
     * the page title trimmed.
     */
    private void addBookmarkClick()
    {
        if (canAddBookmark()) {

            String url = getUrl4Bookmark();
            Integer index = bookmarkTools.searchBookmark(url);
            if (index.intValue() >= 0) { // the current url is present in the database:
                bookmarkTools.removeBookmark(index);
            }else                        // the current url is not present in the database -> then add:
            {
                String title = m_currentWebView.getTitle().trim();
                bookmarkTools.addBookmark(url, title);
            }

        }
    }

    /**
     * Logs the URL of every entry in the current WebView's back/forward list, starting from index
     * 0.
     */
    public void printBackForwardList(){
        WebBackForwardList mWebBackForwardList = m_currentWebView.copyBackForwardList();
        int currentIndex = 0;
        int listSize = mWebBackForwardList.getSize();

        for(int i = currentIndex; i < listSize; i++){
            String itemUrl = mWebBackForwardList.getItemAtIndex(i).getUrl();
            Log.v("[DEBUG]", "The URL at index: "
                    + Integer.toString(i) + " is " + itemUrl );
        }
    }

    /**
     * Matches by reference; returns null for a WebView not in the list, including a null current
     * view after the selected tab was closed.
     */
    private BrowserTab findTab(WebView webView) {
        for (BrowserTab tab : m_tabs) {
            if (tab.webView == webView)
                return tab;
        }
        return null;
    }

    /**
     * Builds a tab whose WebView starts hidden and paused, adds its views to the container and
     * strip, and appends it to m_tabs; the caller must pass it to selectTab to show it.
     */
    private BrowserTab createTab() {
        final BrowserTab tab = new BrowserTab();
        tab.webView = new WebView(this);
        configureWebViewTheme(tab.webView);
        // Captured before any desktop-mode change so setDesktopSite can always derive both
        // variants from the original.
        tab.mobileUserAgent = tab.webView.getSettings().getUserAgentString();
        tab.webView.setSaveEnabled(false);
        tab.webView.setVisibility(View.GONE);
        tab.webView.getSettings().setJavaScriptEnabled(true);
        tab.webView.getSettings().setDomStorageEnabled(true);
        tab.webView.getSettings().setSupportMultipleWindows(true);
        tab.webView.getSettings().setSupportZoom(true);
        tab.webView.getSettings().setBuiltInZoomControls(true);
        tab.webView.getSettings().setDisplayZoomControls(false);

        // One NetworkRequestsKeeper is shared by this tab's WebViewClient and download listener.
        NetworkRequestsKeeper networkRequestsKeeper = new NetworkRequestsKeeper();
        tab.webView.setWebViewClient(new MyWebViewClient(this, tab.webView, networkRequestsKeeper));
        tab.webView.setDownloadListener(new BibDownloadListener(this, tab.webView, networkRequestsKeeper));
        // Adds an "Open in new tab" item only for anchor hits whose URL passes isOkUrl; other
        // long-press targets get nothing from this listener.
        tab.webView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
            WebView.HitTestResult result = tab.webView.getHitTestResult();
            if (result == null || result.getType() != WebView.HitTestResult.SRC_ANCHOR_TYPE)
                return;
            final String url = result.getExtra();
            if (!isOkUrl(url))
                return;
            menu.add(MyJavaNatives.translate("Browser", "Open in new tab")).setOnMenuItemClickListener(item -> {
                selectTab(createTab());
                loadUrlInCurrentTab(url);
                return true;
            });
        });
        tab.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress is stored per tab so a background tab's state is correct when it is
                // later selected; the toolbar changes only for the current tab.
                tab.progress = progress;
                if (progress == 100)
                    tab.loading = false;
                if (view == m_currentWebView)
                    updateToolbar();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                updateTabTitle(tab);
                // Updates the stored history title for the page URL as the title arrives.
                HistoryTools.instance(WebViewActivity.this).updateTitle(view.getUrl(), title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                FaviconCache.instance(WebViewActivity.this).put(view.getUrl(), icon);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Returning false declines the new window, so only user-gesture popups from the
                // selected tab open as tabs.
                if (!isUserGesture || view != m_currentWebView)
                    return false;
                BrowserTab newTab = createTab();
                selectTab(newTab);
                // The new tab's WebView is handed back through the transport, and sendToTarget
                // lets the opener load into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
                transport.setWebView(newTab.webView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView window) {
                // Closes the tab when its page closes its own window; a WebView not in the list is
                // ignored.
                BrowserTab tabToClose = findTab(window);
                if (tabToClose != null)
                    closeTab(tabToClose);
            }
        });

        m_webViewContainer.addView(tab.webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Paused right away; selectTab resumes it when shown.
        tab.webView.onPause();

        tab.tabView = getLayoutInflater().inflate(R.layout.browser_tab, m_tabStrip, false);
        tab.titleView = tab.tabView.findViewById(R.id.tabTitle);
        tab.titleView.setOnClickListener(view -> selectTab(tab));
        tab.tabView.findViewById(R.id.closeTabBtn).setOnClickListener(view -> closeTab(tab));
        m_tabStrip.addView(tab.tabView);
        m_tabs.add(tab);
        updateTabTitle(tab);
        return tab;
    }

    /**
     * Sets the page background from the theme's colorBackground, then applies the app's dark
     * setting: algorithmic darkening when targeting Android 13 or later and supported, otherwise
     * force dark when supported.
     */
    private void configureWebViewTheme(WebView webView) {
        TypedValue pageBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, pageBackground, true);
        webView.setBackgroundColor(pageBackground.data);

        boolean dark = AppEventsManager.useDarkTheme();
        if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING))
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.getSettings(), dark);
        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(webView.getSettings(), dark
                    ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
        }
    }

    /**
     * Stores the flag, turns wide viewport and overview mode on or off with it, and picks the user
     * agent. For example "A (Linux; Android; K) B Version/4.0 C Mobile D" becomes "A (X11; Linux
     * x86_64) B C D"; turning it off restores the saved mobile string.
     */
    private void setDesktopSite(BrowserTab tab, boolean desktopSite) {
        tab.desktopSite = desktopSite;
        tab.webView.getSettings().setUseWideViewPort(desktopSite);
        tab.webView.getSettings().setLoadWithOverviewMode(desktopSite);
        String userAgent = desktopSite
                ? tab.mobileUserAgent.replaceFirst("\\([^)]*Android[^)]*\\)", "(X11; Linux x86_64)")
                        .replace(" Version/4.0", "").replace(" Mobile", "")
                : tab.mobileUserAgent;
        tab.webView.getSettings().setUserAgentString(userAgent);
    }

    /**
     * Only for desktop tabs: sets width=1280 on every viewport meta tag, or adds one when none
     * exists, and does nothing if the document has no head.
     */
    private void applyDesktopViewport(WebView webView) {
        BrowserTab tab = findTab(webView);
        if (tab == null || !tab.desktopSite)
            return;

        // Force a desktop layout width through the page's viewport meta tag.
        String js = "(function() {" +
                "if (!document.head) return;" +
                "var viewports = document.querySelectorAll('meta[name=\"viewport\" i]');" +
                "if (!viewports.length) {" +
                "var viewport = document.createElement('meta');" +
                "viewport.name = 'viewport';" +
                "viewport.content = 'width=1280';" +
                "document.head.appendChild(viewport);" +
                "} else {" +
                "for (var i = 0; i < viewports.length; ++i)" +
                "viewports[i].setAttribute('content', 'width=1280');" +
                "}" +
                "})();";
        webView.evaluateJavascript(js, null);
    }

    private void updateTabTitle(BrowserTab tab) {
        String title = tab.webView.getTitle();
        if (title == null || title.trim().isEmpty())
            title = tab.webView.getUrl();
        if (title == null || title.isEmpty() || "about:blank".equals(title))
            title = MyJavaNatives.translate("Browser", "New tab");
        tab.titleView.setText(title);
        tab.titleView.setContentDescription(title);

        // The close button's accessibility label names the tab it closes.
        String closeLabel = MyJavaNatives.translate("Browser", "Close tab") + ": " + title;
        tab.tabView.findViewById(R.id.closeTabBtn).setContentDescription(closeLabel);
    }

    /**
     * No-op when the tab is already current. Otherwise saves the outgoing tab's address text,
     * pauses and hides its WebView, shows the new one, resumes it only while the activity is
     * resumed, restores its address text, hides the keyboard and refreshes the toolbar.
     */
    private void selectTab(BrowserTab tab) {
        if (tab.webView == m_currentWebView)
            return;

        BrowserTab currentTab = findTab(m_currentWebView);
        if (currentTab != null) {
            currentTab.address = m_editText.getText().toString();
            currentTab.webView.onPause();
            currentTab.webView.setVisibility(View.GONE);
            currentTab.tabView.setSelected(false);
            currentTab.titleView.setSelected(false);
        }

        m_currentWebView = tab.webView;
        m_currentWebView.setVisibility(View.VISIBLE);
        if (m_resumed)
            m_currentWebView.onResume();
        tab.tabView.setSelected(true);
        tab.titleView.setSelected(true);
        m_editText.setText(tab.address);
        m_currentWebView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(m_editText.getWindowToken(), 0);
        updateToolbar();
        // Posted so the strip scrolls after layout, when the tab view has its position; the check
        // skips scrolling if another tab was selected meanwhile.
        m_tabScroll.post(() -> {
            if (m_currentWebView == tab.webView)
                m_tabScroll.smoothScrollTo(tab.tabView.getLeft(), 0);
        });
    }

    /**
     * Syncs the toolbar with the current tab: while loading, the progress bar and stop button show
     * and refresh hides; otherwise the reverse.
     */
    private void updateToolbar() {
        BrowserTab tab = findTab(m_currentWebView);
        if (tab == null)
            return;
        current_page_url = tab.webView.getUrl();

        m_progressBar.setProgress(tab.progress);
        m_progressBar.setVisibility(tab.loading ? View.VISIBLE : View.GONE);
        m_refreshBtn.setVisibility(tab.loading ? View.GONE : View.VISIBLE);
        m_stopBtn.setVisibility(tab.loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes both views, detaches the clients and destroys the WebView; it leaves m_tabs alone,
     * which callers update.
     */
    private void destroyTab(BrowserTab tab) {
        m_webViewContainer.removeView(tab.webView);
        m_tabStrip.removeView(tab.tabView);
        tab.webView.stopLoading();
        tab.webView.setWebChromeClient(null);
        tab.webView.setWebViewClient(null);
        tab.webView.setDownloadListener(null);
        tab.webView.destroy();
    }

    /**
     * Removes the tab from the list and, if it was selected, clears m_currentWebView so the next
     * selectTab finds no outgoing tab to pause. An empty list gets a new tab; otherwise the tab
     * now at the same index, or the last one, is selected: closing the selected index 2 of three
     * tabs selects index min(2, 1) = 1.
     */
    private void closeTab(BrowserTab tab) {
        int index = m_tabs.indexOf(tab);
        if (index < 0)
            return;

        boolean wasSelected = tab.webView == m_currentWebView;
        m_tabs.remove(index);
        if (wasSelected)
            m_currentWebView = null;
        destroyTab(tab);

        if (m_tabs.isEmpty())
            onNewTabClick(null);
        else if (wasSelected)
            selectTab(m_tabs.get(Math.min(index, m_tabs.size() - 1)));
    }

    /**
     * Recreates saved tabs in order, ensures at least one exists and selects the saved index
     * clamped to the list; a saved index of 5 with three tabs selects index 2.
     */
    private void restoreTabs(Bundle savedInstanceState) {
        if (savedInstanceState != null)
            m_allowAutoPasteFromClipboard = false;

        ArrayList<Bundle> tabs = savedInstanceState == null
                ? null : savedInstanceState.getParcelableArrayList(TABS_STATE);
        if (tabs != null) {
            for (Bundle tabState : tabs) {
                BrowserTab tab = createTab();
                boolean desktopSite = tabState.getBoolean("desktopSite", false);

                // Desktop user agent and viewport settings are applied before the saved history is
                // restored into the WebView.
                setDesktopSite(tab, desktopSite);
                tab.webView.restoreState(tabState);
                tab.address = tabState.getString("address", "");
                updateTabTitle(tab);
            }
        }
        // Reached on a fresh start or when no tab list was saved, so a tab is always available to
        // select.
        if (m_tabs.isEmpty())
            createTab();

        int selectedIndex = savedInstanceState == null
                ? 0 : savedInstanceState.getInt(SELECTED_TAB_STATE, 0);
        selectedIndex = Math.max(0, Math.min(selectedIndex, m_tabs.size() - 1));
        selectTab(m_tabs.get(selectedIndex));
    }

    /**
     * Opens and selects a blank tab and focuses the address field with the keyboard; closeTab
     * calls it with a null view.
     */
    public void onNewTabClick(View v) {
        selectTab(createTab());
        m_editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(m_editText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Runs once per process, on the first focus gain while auto-paste is allowed, and fills
        // the address field with a clipboard URL; selecting it all lets typing replace it, and
        // nothing is loaded.
        if (firstOpening && hasFocus && m_allowAutoPasteFromClipboard) { // handle the first ever view instance:
            firstOpening = false;
            current_page_url = getUrlFromClipboard();
            m_editText.setText(current_page_url);
            m_editText.selectAll();
        }
    }

    /**
     * Returns the first clipboard item's text, trimmed, when the clip is plain text and isOkUrl
     * accepts it; every failed check returns an empty string.
     */
    private String getUrlFromClipboard() {
        // Gets a handle to the clipboard service.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard == null)
            return "";

        // Checks whether the clipboard holds a clip
        if (!clipboard.hasPrimaryClip())
            return "";

        ClipDescription cpd = clipboard.getPrimaryClipDescription();
        if (cpd == null)
            return "";

        if (!cpd.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
            return "";

        // Gets the clipboard as text.
        ClipData pasteData = clipboard.getPrimaryClip();
        if (pasteData == null)
            return "";

        // gets the data from clipboard:
        ClipData.Item item = pasteData.getItemAt(0);
        if (item == null)
            return "";

        CharSequence cs = item.getText();
        if (cs == null)
            return "";

        String url = cs.toString();
        if (url == null)
            return "";

        url = url.trim();
        if (!isOkUrl(url))
            return "";

        return url;
    }

    public void loadLink() {

        String sUrl = m_editText.getText().toString();
        if (!isOkUrl(sUrl)) { // not a URL: treat a host-like text as an https address, anything else as a Google search
            if (sUrl.indexOf(' ') != -1 || sUrl.indexOf('.') == -1)
                sUrl = "https://www.google.com/search?q=" + encodeValue(sUrl);
            else
                sUrl = "https://" + sUrl;
        }

        loadUrlInCurrentTab(sUrl);
    }

    /**
     * Records the URL as the tab's address so it survives tab switches and state saving, shows it
     * in the field and loads it.
     */
    private void loadUrlInCurrentTab(String url) {
        findTab(m_currentWebView).address = url;
        m_editText.setText(url);
        m_currentWebView.loadUrl(url);
    }



    protected boolean isOkUrl(String url)
    {
        return (url != null &&
               !url.isEmpty() &&
               url.matches("^(https?|ftp):\\/\\/.*$"));
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become '+'; if encoding throws, the text is
     * returned unchanged.
     */
    private static String encodeValue(String value) {
        try {
            value = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {

        }
        return value;
    }

    /**
     * Reloads by running loadLink on the address field text, so edited text is loaded instead.
     */
    public void onRefreshClick(View v) {
        loadLink();
    }

    /**
     * Stops the current load and clears the tab's loading flag right away so the toolbar switches
     * back to the refresh button.
     */
    public void onStopClick(View v) {
        m_currentWebView.stopLoading();
        findTab(m_currentWebView).loading = false;
        updateToolbar();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back in the current tab's history first, then closes the current tab while
        // more than one remains, and only with a single tab and no history falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_currentWebView.canGoBack()) {
                m_currentWebView.goBack();
                return true;
            }
            if (m_tabs.size() > 1) {
                closeTab(findTab(m_currentWebView));
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps tab state in sync with page events from each tab's WebView, on top of
     * BibWebViewClient's handling.
     */
    public class MyWebViewClient extends BibWebViewClient {

        MyWebViewClient(Context context, WebView webView, NetworkRequestsKeeper networkRequestsKeeper) {
            super(context, webView, networkRequestsKeeper);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            BrowserTab tab = findTab(view);
            if (tab == null)
                return;

            // Progress resets to 0 here so the bar restarts for each page.
            tab.loading = true;
            tab.progress = 0;
            if (view == m_currentWebView)
                updateToolbar();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Lowercasing makes the check case-insensitive; returning true cancels loading of any
            // intent: URL.
            String urlNormalized = url.toLowerCase();
            if (urlNormalized.startsWith("intent:"))
                return true;

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // The desktop viewport is applied when content first becomes visible and again when
            // the page finishes.
            applyDesktopViewport(view);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            applyDesktopViewport(view);
            BrowserTab tab = findTab(view);
            if (tab == null)
                return;

            tab.loading = false;
            updateTabTitle(tab);
            if (view == m_currentWebView)
                updateToolbar();
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            BrowserTab tab = findTab(view);
            if (tab == null)
                return;

            // about:blank and null show as an empty address; only the current tab's field is
            // rewritten, background tabs keep the value for when they are selected.
            tab.address = "about:blank".equals(url) || url == null ? "" : url;
            updateTabTitle(tab);
            if (view == m_currentWebView) {
                m_editText.setText(tab.address);
                updateToolbar();
            }
        }

    }

    /**
     * Uses request code 1, the same as the bookmarks item, so onActivityResult loads a picked
     * history URL the same way.
     */
    private void showHistory()
    {
        Intent intent = new Intent(WebViewActivity.this, HistoryActivity.class);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onInterfaceLanguageChanged()
    {
        // Posts the string update to the UI thread because it changes views.
        runOnUiThread(new Runnable() {
            public void run()
            {
                onInterfaceLanguageChangedUi();
            }
        });
    }

    protected void onInterfaceLanguageChangedUi()
    {
        setStrings();
    }

    /**
     * Reapplies translated texts: the address hint, the new-tab button label and every tab's title
     * and close label.
     */
    private void setStrings()
    {
        m_editText.setHint(MyJavaNatives.translate("Browser", "Enter URL"));
        findViewById(R.id.newTabBtn).setContentDescription(
                MyJavaNatives.translate("Browser", "New tab"));
        for (BrowserTab tab : m_tabs)
            updateTabTitle(tab);
    }


}
