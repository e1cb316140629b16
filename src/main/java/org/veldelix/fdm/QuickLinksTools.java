/*
 * Stores the user's quick links as a single JSON array string in private shared preferences, each
 * link an object with url and title. Every change reads the whole list through links, edits it in
 * memory and writes it all back through save. As a result, add and remove never parse or build
 * JSON themselves.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksTools {
    private static final String PREFERENCES = "browserQuickLinks";
    private static final String LINKS = "links";

    private final SharedPreferences m_preferences;

    public QuickLinksTools(Context context) {
        m_preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public ArrayList<Link> links() {
        ArrayList<Link> links = new ArrayList<>();
        try {
            // A missing key yields an empty array. A malformed string is logged and returns
            // whatever links were read before the error, possibly none.
            JSONArray ja = new JSONArray(m_preferences.getString(LINKS, "[]"));
            for (int i = 0; i < ja.length(); ++i) {
                JSONObject jo = ja.getJSONObject(i);
                String url = jo.optString("url");
                // optString gives an empty string for a missing field, so entries without a url
                // are skipped and a missing title becomes empty.
                if (!url.isEmpty())
                    links.add(new Link(url, jo.optString("title")));
            }
        } catch (JSONException ex) {
            Log.w("QuickLinksTools", "Unable to read quick links", ex);
        }
        return links;
    }

    public void add(String url, String title) {
        ArrayList<Link> links = links();
        Link addedLink = new Link(url, title);
        boolean replaced = false;
        // An existing link with the same url is replaced in place and keeps its position;
        // otherwise the new link goes to the end.
        for (int i = 0; i < links.size(); ++i) {
            if (links.get(i).url.equals(url)) {
                links.set(i, addedLink);
                replaced = true;
                break;
            }
        }
        if (!replaced)
            links.add(addedLink);
        save(links);
    }

    public void remove(String url) {
        ArrayList<Link> links = links();
        // Walks backwards so that removing index i does not shift entries still to be checked,
        // which removes every duplicate of url.
        for (int i = links.size()-1; i >= 0; --i) {
            if (links.get(i).url.equals(url))
                links.remove(i);
        }
        save(links);
    }

    private void save(ArrayList<Link> links) {
        JSONArray ja = new JSONArray();
        try {
            for (Link link : links) {
                JSONObject jo = new JSONObject();
                jo.put("url", link.url);
                jo.put("title", link.title == null ? "" : link.title);
                ja.put(jo);
            }
        } catch (JSONException ex) {
            Log.w("QuickLinksTools", "Unable to save quick links", ex);
            // On a JSON error nothing is written, so the stored links stay as they were.
            return;
        }

        // apply writes the preferences in the background, while later reads in this process
        // already see the new value.
        m_preferences.edit()
                .putString(LINKS, ja.toString())
                .apply();
    }

    public static class Link {
        public final String url;
        public final String title;

        Link(String url, String title) {
            this.url = url;
            this.title = title;
        }
    }
}
