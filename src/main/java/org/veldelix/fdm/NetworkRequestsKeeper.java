/*
 * Keeps the ten most recent request records in arrival order, evicting the oldest when an eleventh
 * is added; takeRequest removes and returns the oldest record whose URL is exactly equal, or null
 * when none matches. Both methods synchronize on the instance.
 */
package org.veldelix.fdm;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkRequestsKeeper
{
    public static class RequestInfo
    {
        public String url;
        public Map<String, List<String> > requestHeaders;
        public String postData;
        public Map<String, List<String> > responseHeaders;
        public List<HttpCookie> cookies;
    }

    public NetworkRequestsKeeper()
    {
        m_requests = new ArrayList<RequestInfo>();
        m_maxRequests = 10;
    }

    public synchronized void add(RequestInfo info)
    {
        m_requests.add(info);
        if (m_requests.size() > m_maxRequests)
            m_requests.remove(0);
    }

    public synchronized RequestInfo takeRequest(String url)
    {
        for (int i = 0; i < m_requests.size(); ++i)
        {
            if (m_requests.get(i).url.equals(url))
                return m_requests.remove(i);
        }
        return null;
    }

    private int m_maxRequests;
    private List<RequestInfo> m_requests;
}
