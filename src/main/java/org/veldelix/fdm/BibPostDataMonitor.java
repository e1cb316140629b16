/*
 * Collects request bodies that page JavaScript reports just before sending, queued per URL in
 * arrival order, so native code can check for them and take them one at a time. Only url and
 * postdata are kept.
 */
package org.veldelix.fdm;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BibPostDataMonitor {
    private Map<String, List<String>> m_requests = null;

    public BibPostDataMonitor() {
        m_requests = new ConcurrentHashMap<>();
    }

    @JavascriptInterface
    public synchronized void onBeforeSendPostData(String method, String url, String postdata, String pageUrl) {
        List<String> data = m_requests.containsKey(url) ? m_requests.get(url) : new ArrayList<>();
        m_requests.put(url, data);
        data.add(postdata);
    }

    public synchronized boolean containsPostDataForUrl(String url) {
        return m_requests.containsKey(url);
    }

    /**
     * Returns the oldest body, or null for an unknown URL. The key is dropped once its list
     * empties, so containsPostDataForUrl means at least one body remains.
     */
    public synchronized String extractPostDataForUrl(String url) {
        if(!m_requests.containsKey(url)) {
            return null;
        }
        List<String> data = m_requests.get(url);
        String result = data.remove(0);
        if(data.isEmpty()) {
            m_requests.remove(url);
        }
        return result;
    }
}
