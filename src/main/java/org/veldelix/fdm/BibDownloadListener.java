/*
 * Handles a download started in the WebView. It takes the request recorded under that URL from the
 * shared keeper and turns its cookies and headers into strings. It then hands them, with the post
 * body and the current page URL, to native code and brings the main activity forward. When no
 * record exists, the headers, cookies and post body all go to native code as null.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BibDownloadListener implements DownloadListener {
    private Context m_context;
    private WebView m_view;
    private NetworkRequestsKeeper m_keeper;

    public BibDownloadListener(Context context, WebView view, NetworkRequestsKeeper keeper) {
        m_context = context;
        m_view = view;
        m_keeper = keeper;
    }

    @Override
    public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        String requestHeaders = null;
        String cookies = null;
        String responseHeaders = null;
        String postData = null;

        NetworkRequestsKeeper.RequestInfo reqInfo = m_keeper.takeRequest(url);
        if (reqInfo != null) {
            // Cookies captured with the request win, and the WebView cookie store is asked only
            // when there are none. For example, cookies a=1 and b=2 join to "a=1; b=2".
            if (reqInfo.cookies != null && !reqInfo.cookies.isEmpty()) {
                cookies = "";
                for (HttpCookie cookie: reqInfo.cookies) {
                    if (!cookies.isEmpty()) {
                        cookies += "; ";
                    }
                    cookies = cookies + cookie.getName() + "=" + cookie.getValue();
                }
            } else {
                cookies = CookieManager.getInstance().getCookie(url);
            }
            if (reqInfo.requestHeaders != null) {
                // Fake request line so the native side can parse the headers as an HTTP request
                requestHeaders = "";
                // The method is inferred from the post body alone: POST when one was recorded, GET
                // otherwise.
                if(reqInfo.postData != null){
                    requestHeaders = requestHeaders + "POST ";
                } else {
                    requestHeaders = requestHeaders + "GET ";
                }
                requestHeaders = requestHeaders + "/fakepath HTTP/1.1" + "\r\n";
                requestHeaders = requestHeaders + headersToString(reqInfo.requestHeaders);
            }
            if (reqInfo.responseHeaders != null) {
                responseHeaders = headersToString(reqInfo.responseHeaders);
            }
            postData = reqInfo.postData;
        }

        MyJavaNatives.waOnNewDownload(url, requestHeaders, postData, responseHeaders, cookies, m_view.getUrl());

        Tools.showMainActivity(m_context);
    }

    /**
     * Writes one "Key: value" line ending in CRLF for each value, so a header with two values
     * yields two lines. An entry with a null key, which HttpURLConnection uses for the status
     * line, is written as its bare value.
     */
    private static String headersToString(Map<String, List<String>> headers) {
        String str = "";
        Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
        for (Map.Entry<String, List<String>> entry: entries) {
            List<String> values = entry.getValue();
            for (String value: values) {
                if (entry.getKey() != null) {
                    str = str + entry.getKey() + ": ";
                }
                str = str + value;
                str = str + "\r\n";
            }
        }

        return str;
    }
}
