/*
 * Stores bookmarks in the "FDM_Settings" preferences as two JSON string arrays, links under
 * "links" and titles under "title", paired by index. Every change reads both arrays, edits them
 * and writes both back in one editor via apply. fixBookmarks clears both whenever their lengths
 * differ, so the pairing cannot drift.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class BookmarkTools{
    public static final String PREFERENCES = "FDM_Settings" ;
    public static final String WEB_TITLE = "title";
    public static final String WEB_LINKS = "links";
    public SharedPreferences sharedPreferences;

    private Context context;

    BookmarkTools(Context context){
        this.context = context;
        sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns an empty list when nothing has been saved. Each call parses afresh, so callers may
     * change the result without touching storage until saveSharedPreferences.
     */
    public ArrayList<String> getLinkList(){
        String jsonText = sharedPreferences.getString(WEB_LINKS, null);

        ArrayList<String> linkList = new ArrayList<>();

        if(jsonText != null){
            Gson gson = new Gson();
            linkList = gson.fromJson(jsonText, new TypeToken<ArrayList<String>>() {}.getType());
        }

        return linkList;
    }

    public ArrayList<String> getTitleList(){
        String jsonText = sharedPreferences.getString(WEB_TITLE, null);

        ArrayList<String> titleList = new ArrayList<>();

        if(jsonText != null){
            Gson gson = new Gson();
            titleList = gson.fromJson(jsonText, new TypeToken<ArrayList<String>>() {}.getType());
        }

        return titleList;
    }

    public void fixBookmarks(){
        ArrayList<String> linkList = getLinkList();
        ArrayList<String> titleList = getTitleList();

        // Example: links ["a","b"] with titles ["A"] fail this check, and both arrays are reset to
        // empty, losing every bookmark.
        if(linkList.size() != titleList.size()){
            saveSharedPreferences(new ArrayList<String>(), new ArrayList<String>());
        }
    }

    /**
     * indexOf gives the first matching position, or -1 when the URL is not saved.
     */
    public Integer searchBookmark(String url) {
        return getLinkList().indexOf(url);
    }

    public void addBookmark(String url, String title) {
        // Equalizes the lists first, so the new link and title land at the same index.
        fixBookmarks();

        ArrayList<String> linkList = getLinkList();
        ArrayList<String> titleList = getTitleList();

        linkList.add(url);
        titleList.add(title);

        saveSharedPreferences(linkList, titleList);

        Toast.makeText(context, MyJavaNatives.translate("Browser", "Bookmark added"), Toast.LENGTH_LONG).show();
    }

    public void removeBookmark(Integer pos) {
        ArrayList<String> linkList = getLinkList();
        ArrayList<String> titleList = getTitleList();

        // intValue() selects List.remove(int), which removes by position. Passing the Integer
        // itself would call remove(Object) and search for an equal element instead.
        linkList.remove(pos.intValue());
        titleList.remove(pos.intValue());

        saveSharedPreferences(linkList, titleList);

        fixBookmarks();

        Toast.makeText(context, MyJavaNatives.translate("Browser", "Bookmark removed"), Toast.LENGTH_LONG).show();
    }

    public void saveSharedPreferences(ArrayList<String> linkList, ArrayList<String> titleList){
        SharedPreferences.Editor mEditor = sharedPreferences.edit();

        Gson gson = new Gson();
        String json = gson.toJson(linkList);
        mEditor.putString(WEB_LINKS, json);

        json = gson.toJson(titleList);
        mEditor.putString(WEB_TITLE, json);

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getLinkList already sees the new data.
        mEditor.apply();
    }
}
