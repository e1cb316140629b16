/*
 * Drives the in-app browser WebView. It reports every resource request and visited page to native
 * code, and lets native code claim a navigation as a download. It records each request in the
 * shared keeper so a later download can replay it. A script from the app's assets captures form
 * post data and reports it through a JavaScript interface object. In the default EvaluateJs mode
 * the script runs at each page start and the WebView loads requests itself. In InjectJs mode this
 * client fetches each request and inserts the script into HTML. SSL errors are put to the user in
 * a dialog.
 */
package org.veldelix.fdm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BibWebViewClient extends WebViewClient {
    private static String TAG = "DBGNETREQUESTS";
    /**
     * Chooses how the post-data script reaches pages. None injects nothing but still records
     * requests the same way EvaluateJs does.
     */
    private enum PostDataMonitorMode {
        InjectJs,
        EvaluateJs,
        None
    }

    private Context m_context;
    /**
     * Shared across instances and loaded once. It stays null if the asset read fails, in which
     * case injectJs returns responses unchanged.
     */
    private static byte[] m_injectingJs;
    private BibPostDataMonitor m_postDataMonitor = null;
    private PostDataMonitorMode m_postDataMonitorMode = PostDataMonitorMode.EvaluateJs;
    private NetworkRequestsKeeper m_keeper;
    /**
     * The last URL passed to doUpdateVisitedHistory, sent with each request report as the page
     * that issued it. It is null until the first visit.
     */
    private String m_currentUrl;

    public BibWebViewClient(Context context, WebView view, NetworkRequestsKeeper keeper) {
        m_context = context;
        m_keeper = keeper;

        // Only the first instance reads the asset; later instances reuse the same bytes.
        if (m_injectingJs == null) {
            try (InputStream fis = context.getAssets().open("www/interceptheader.html")) {
                m_injectingJs = readFully(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        m_postDataMonitor = new BibPostDataMonitor();
        // Pages reach the post-data monitor through this global JavaScript name.
        view.addJavascriptInterface(m_postDataMonitor, "postDataMonitor_D9A5FBEB963C4D06BFA19E4864D6E1FF");
    }

    /**
     * Copies the stream to its end in 1 KB chunks and returns every byte read. Closing the stream
     * is left to the caller.
     */
    static byte[] readFully(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        // In EvaluateJs mode the script is evaluated at every page start instead of being inserted
        // into the HTML.
        if (m_postDataMonitorMode == PostDataMonitorMode.EvaluateJs) {
            try {
                view.evaluateJavascript(new String(m_injectingJs, "UTF-8"), null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // When native code claims the URL, it becomes a new download. Returning true tells the
        // WebView the load is handled, so the navigation stops there.
        if (MyJavaNatives.waShouldOverrideUrlLoading(request.getUrl().toString())) {
            MyJavaNatives.waOnNewDownload(request.getUrl().toString());
            Tools.showMainActivity(m_context);
            return true;
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Every resource request is reported together with the page currently shown, in all modes.
        MyJavaNatives.waOnBibRequest(url, m_currentUrl);

        if (m_postDataMonitorMode == PostDataMonitorMode.InjectJs) {
            // Perform the request ourselves so the script can be injected into HTML responses
            try {
                NetworkRequestsKeeper.RequestInfo reqInfo = new NetworkRequestsKeeper.RequestInfo();
                reqInfo.url = url;

                URL urlObj = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
                connection.setRequestMethod(request.getMethod());

                Map<String, String> requestHeaders = request.getRequestHeaders();
                if (requestHeaders != null) {
                    for (String header : requestHeaders.keySet()) {
                        connection.setRequestProperty(header, requestHeaders.get(header));
                    }
                }
                // Takes the headers back from the connection in list-valued form, as the
                // connection will send them.
                reqInfo.requestHeaders = connection.getRequestProperties();
                // Any method other than GET needs a body from the monitor. Without one, null is
                // returned and the WebView loads the request on its own, unrecorded.
                if (!request.getMethod().toLowerCase().equals("get")) {
                    if (!m_postDataMonitor.containsPostDataForUrl(url)) {
                        Log.d(TAG, "Error: no post data detected! (#2)");
                        return null;
                    }
                    String postData = m_postDataMonitor.extractPostDataForUrl(url);
                    if (postData == null) {
                        Log.d(TAG, "Error: no post data detected! (#1)");
                        return null;
                    }
                    reqInfo.postData = postData;
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    byte[] data = postData.getBytes();
                    os.write(data, 0, data.length);
                }

                // For an error status getInputStream throws, which lands in the IOException branch
                // and returns null.
                InputStream in = connection.getInputStream();
                if (in == null) {
                    Log.d(TAG, "Error: no input stream!");
                    return null;
                }

                reqInfo.responseHeaders = connection.getHeaderFields();
                try {
                    // Cookies for this URL come from the default java.net cookie store. A
                    // malformed URI only skips the cookies; the request is still recorded.
                    CookieManager cookieManager = (CookieManager)CookieHandler.getDefault();
                    reqInfo.cookies = cookieManager.getCookieStore().get(new URI(url));
                }catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                m_keeper.add(reqInfo);

                // For example, "text/html; charset=UTF-8" gives the mime type text/html and the
                // encoding UTF-8 when no Content-Encoding header is set.
                String mimeType = getMimeType(connection.getContentType());
                String encoding = getContentEncoding(connection.getContentType(), connection.getContentEncoding());
                //TODO: check DOCTYPE and don't insert js for non html
                InputStream newIn;
                // Only HTML bodies get the script; any other body is streamed straight through.
                if (mimeType.toLowerCase().equals("text/html")) {
                    newIn = injectJs(in);
                } else {
                    newIn = in;
                }
                // Response headers are flattened to one comma-joined value per name, because
                // WebResourceResponse takes a single string for each header.
                return new WebResourceResponse(
                        mimeType,
                        encoding,
                        connection.getResponseCode(),
                        connection.getResponseMessage(),
                        convertResponseHeaders(connection.getHeaderFields()),
                        newIn);
            } catch (IOException e) {
                Log.d(TAG, "Error: IOException");
                e.printStackTrace();
                return null;
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Error: IllegalArgumentException");
                e.printStackTrace();
                return null;
            }
        } else {
            // Only record the request and let the WebView load it
            NetworkRequestsKeeper.RequestInfo reqInfo = new NetworkRequestsKeeper.RequestInfo();
            reqInfo.url = url;

            Map<String, String> requestHeaders = request.getRequestHeaders();
            if (requestHeaders != null) {
                // The WebView gives one value per header name, so each list ends up with exactly
                // one entry.
                reqInfo.requestHeaders = new HashMap<>();
                Set<String> keySet = requestHeaders.keySet();
                for (String key : keySet) {
                    if (!reqInfo.requestHeaders.containsKey(key)) {
                        reqInfo.requestHeaders.put(key, new ArrayList<String>());
                    }
                    reqInfo.requestHeaders.get(key).add(requestHeaders.get(key));
                }
            }

            // Post data is attached only when the monitor has it. Without it the record simply has
            // no body and the request still goes ahead.
            if (!request.getMethod().toLowerCase().equals("get")) {
                if (m_postDataMonitor.containsPostDataForUrl(url)) {
                    reqInfo.postData = m_postDataMonitor.extractPostDataForUrl(url);
                }
            }

            m_keeper.add(reqInfo);

            // The base implementation returns null, so the WebView performs the load itself.
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Leaves the choice to the user: continue proceeds with the page and cancel aborts it.
        // Only the four listed primary errors get a specific message; any other keeps the generic
        // text.
        AlertDialog.Builder sslAlert = new AlertDialog.Builder(m_context);
        String msg = "SSL Certificate error.";
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                msg = "The certificate authority is not trusted.";
                break;
            case SslError.SSL_EXPIRED:
                msg = "The certificate has expired.";
                break;
            case SslError.SSL_IDMISMATCH:
                msg = "The certificate Hostname mismatch.";
                break;
            case SslError.SSL_NOTYETVALID:
                msg = "The certificate is not yet valid.";
                break;
        }
        msg += " Do you want to continue anyway?";

        sslAlert.setTitle("SSL Certificate Error");
        sslAlert.setMessage(msg);
        sslAlert.setPositiveButton("continue", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        sslAlert.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });

        AlertDialog alertDialog = sslAlert.create();
        alertDialog.show();
    }

    /**
     * Drops any parameters after the first ';', so "text/html; charset=UTF-8" gives "text/html". A
     * value without ';' is returned whole.
     */
    private String getMimeType(String responseContentType) {
        String contentType = responseContentType;
        int k = contentType.indexOf(';');
        if (k != -1) {
            contentType = contentType.substring(0, k);
        }
        return contentType;
    }

    /**
     * Prefers a non-empty Content-Encoding header. Otherwise it returns everything after
     * "charset=" in the content type, or null when that is absent. For example, "text/html;
     * charset=ISO-8859-1" gives "ISO-8859-1".
     */
    private String getContentEncoding(String contentType, String responseContentEncoding) {
        String enc = null;
        if (responseContentEncoding != null && responseContentEncoding.length() > 0) {
            enc = responseContentEncoding;
        } else {
            String qs = "charset=";
            int c = contentType.indexOf(qs);
            if (c == -1) {
                enc = null;
            } else {
                enc = contentType.substring(c + qs.length(), contentType.length());
            }
        }

        return enc;
    }

    /**
     * Joins each header's values with commas, so Set-Cookie [a, b] becomes "a,b". The status
     * line's null key is kept, since HashMap allows it.
     */
    private Map<String, String> convertResponseHeaders(Map<String, List<String>> responseHeaders) {
        Map<String, String> simpleResponseHeaders = new HashMap<>();
        Set<Map.Entry<String, List<String>>> es = responseHeaders.entrySet();
        for (Map.Entry<String, List<String>> entry: es) {
            simpleResponseHeaders.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
        }

        return simpleResponseHeaders;
    }

    /**
     * Reads the whole body into memory and returns it as a new stream. Within a single 32 KB read,
     * the first case-insensitive match of "<head>" gets a script element holding the asset bytes
     * right after it. Every later read is copied unchanged. A body with no match comes back as it
     * was.
     */
    private InputStream injectJs(InputStream in) throws IOException {
        if (m_injectingJs == null) {
            return in;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte buf[] = new byte[32768];
        int r = 0;
        boolean done = false;
        while ((r = in.read(buf)) != -1) {
            if (!done) {
                int k = indexOfNoCase(buf, r, "<head>".getBytes("Latin1"));
                if (k != -1) {
                    // Writes up to and including the tag, then the script, then the rest of this
                    // buffer. With k at 20 and r at 100, bytes 0 to 25 go first and the remaining
                    // 74 bytes follow the script.
                    outStream.write(buf, 0, k + "<head>".length());
                    outStream.write("<script language=\"JavaScript\">".getBytes());
                    outStream.write(m_injectingJs);
                    outStream.write("</script>".getBytes());
                    outStream.write(buf, k + "<head>".length(), r - k - "<head>".length());
                    done = true;
                } else {
                    outStream.write(buf, 0, r);
                }
            } else {
                outStream.write(buf, 0, r);
            }
        }

        return new ByteArrayInputStream(outStream.toByteArray());
    }

    /**
     * Returns the first offset in buf below bufLength where sample matches, ignoring case, or -1
     * if there is none. A buffer shorter than sample gives -1 because the outer loop never runs.
     */
    private int indexOfNoCase(byte[] buf, int bufLength, byte[] sample) {
        for (int i = 0; i < bufLength - sample.length + 1; i++) {
            boolean bFound = true;
            for (int sI = 0; sI < sample.length; sI++) {
                if (Character.toLowerCase((char)buf[i+sI]) != Character.toLowerCase((char)sample[sI])) {
                    bFound = false;
                    break;
                }
            }
            if (bFound) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Stores the current page URL for later request reports, and adds the visit, with the
        // view's title, to history.
        m_currentUrl = url;
        HistoryTools.instance(m_context).addVisit(url, view.getTitle());

        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
