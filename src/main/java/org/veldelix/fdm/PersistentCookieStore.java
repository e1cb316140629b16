/*
 * Keeps every cookie in an in-memory CookieStore and mirrors each cookie with a positive max-age
 * into a JSON map. The map is keyed by name, domain and path, and the whole map is written to
 * preferences after each change. The constructor reloads that map, drops entries whose stored
 * expiry has passed, re-adds the rest with their remaining seconds, and saves the pruned map back.
 * Reads go straight to the in-memory store, while add, remove and removeAll also update the map.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie store of the java.net handler. Cookies live in memory; those with an expiry are also
 * kept in SharedPreferences, with their absolute expiry time, and are loaded again by the next
 * instance unless they have expired. Session cookies end with the process.
 */
public class PersistentCookieStore implements CookieStore
{
    private static final String PREFS_NAME = "browserCookies";
    private static final String KEY_COOKIES = "cookies";

    /**
     * A store from a new CookieManager, separate from any other handler's store. It holds all
     * cookies, session ones included.
     */
    private final CookieStore m_store = new CookieManager().getCookieStore();
    private final SharedPreferences m_prefs;
    /**
     * Holds only cookies with a positive max-age, stored as the same JSON that is written to
     * preferences and keyed by key(cookie).
     */
    private final Map<String, JSONObject> m_persisted = new HashMap<>();

    public PersistentCookieStore(Context ctx)
    {
        m_prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        try {
            // A missing preference reads as an empty object, so the first run loads nothing.
            JSONObject saved = new JSONObject(m_prefs.getString(KEY_COOKIES, "{}"));
            for (java.util.Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject o = saved.getJSONObject(key);
                long expiry = o.getLong("expiry");
                // An expired entry is neither loaded nor kept in m_persisted, so the save at the
                // end of the constructor deletes it from preferences.
                if (expiry <= now)
                    continue;
                HttpCookie cookie = new HttpCookie(o.getString("name"), o.getString("value"));
                cookie.setDomain(o.optString("domain", null));
                cookie.setPath(o.optString("path", null));
                cookie.setSecure(o.getBoolean("secure"));
                cookie.setHttpOnly(o.getBoolean("httpOnly"));
                cookie.setVersion(o.getInt("version"));
                // The max-age is the remaining whole seconds, rounded down by integer division.
                // For example, an expiry 90,500 ms ahead gives 90.
                cookie.setMaxAge((expiry - now) / 1000);
                m_store.add(new URI(o.getString("uri")), cookie);
                m_persisted.put(key, o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        save();
    }

    private static String key(HttpCookie cookie)
    {
        // For example, a cookie named sid on .a.test with path / gives "sid;.a.test;/". A null
        // domain or path appears as "null".
        return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
    }

    private void save()
    {
        // apply() writes asynchronously, and each call writes the whole map again.
        m_prefs.edit().putString(KEY_COOKIES, new JSONObject(m_persisted).toString()).apply();
    }

    @Override
    public void add(URI uri, HttpCookie cookie)
    {
        m_store.add(uri, cookie);
        // A max-age of 0 or below, including -1 for a session cookie, removes any saved copy under
        // the same key. So a cookie replaced by a session version is no longer persisted.
        if (cookie.getMaxAge() > 0) {
            try {
                JSONObject o = new JSONObject();
                o.put("uri", uri == null ? "" : uri.toString());
                o.put("name", cookie.getName());
                o.put("value", cookie.getValue());
                o.putOpt("domain", cookie.getDomain());
                o.putOpt("path", cookie.getPath());
                o.put("secure", cookie.getSecure());
                o.put("httpOnly", cookie.isHttpOnly());
                o.put("version", cookie.getVersion());
                // The absolute expiry in milliseconds. For example, a max-age of 3600 gives now +
                // 3,600,000.
                o.put("expiry", System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                m_persisted.put(key(cookie), o);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            m_persisted.remove(key(cookie));
        }
        save();
    }

    @Override
    public List<HttpCookie> get(URI uri)
    {
        return m_store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies()
    {
        return m_store.getCookies();
    }

    @Override
    public List<URI> getURIs()
    {
        return m_store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie)
    {
        // The saved copy is dropped even if the in-memory store reports no match.
        m_persisted.remove(key(cookie));
        save();
        return m_store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll()
    {
        m_persisted.clear();
        save();
        return m_store.removeAll();
    }
}
