/*
 * Shows saved bookmarks in a list and returns the chosen link to the calling activity as the "url"
 * extra of a RESULT_OK intent. Bookmarks come from BookmarkTools, which holds parallel link and
 * title lists. LoadBookmarks rebuilds the rows after creation, after a swipe refresh and after
 * each deletion. A long press asks for confirmation, then removes the bookmark found by its link.
 * The close button reports RESULT_CANCELED instead.
 */
package org.veldelix.fdm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookmarkActivity extends BrowserThemeActivity {

    ListView listView;
    ListAdapter adapter;
    LinearLayout linearLayout;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Map keys shared by the row maps and the SimpleAdapter bindings. Both click handlers read
     * rows back through the same keys.
     */
    public static  String TAG_LINK="link";
    public static  String TAG_TITLE="title";
    public BookmarkTools bookmarkTools;
    /**
     * Rebuilt on each load. Index i holds the title and link at position i of the BookmarkTools
     * lists.
     */
    ArrayList<HashMap<String, String>> listRowData;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Text is set right after inflation so the title and the empty-list message use the
        // current interface language.
        setContentView(R.layout.activity_bookmark);

        setStrings();

        bookmarkTools = new BookmarkTools(getApplicationContext());

        listView = findViewById(R.id.listView);
        linearLayout=findViewById(R.id.emptyList);

        mSwipeRefreshLayout = findViewById(R.id.swipeToRefresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is cleared in LoadBookmarks.onPostExecute.
                new LoadBookmarks().execute();
            }
        });

        new LoadBookmarks().execute();

        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Rows are the HashMaps built by LoadBookmarks, and the instanceof check
                        // skips anything else. String.valueOf turns a missing link into the text
                        // "null" rather than a null extra.
                        Object obj = listView.getAdapter().getItem(position);
                        if(obj instanceof Map) {
                            Map<String, String> data = (Map<String, String>)obj;
                            Intent result = new Intent();
                            result.putExtra("url", String.valueOf(data.get(TAG_LINK)));
                            setResult(RESULT_OK,result);
                            finish();
                        }
                    }
                });

        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        Object obj = listView.getAdapter().getItem(position);
                        if(obj instanceof Map) {
                            Map<String, String> data = (Map<String, String>)obj;
                            BookmarkActivity.this.deleteBookmark(
                                String.valueOf(data.get(TAG_TITLE)),
                                String.valueOf(data.get(TAG_LINK)));
                        }
                        return true;
                    }
                });

        // Paired with the unregister call in onDestroy, so app events such as language changes
        // reach this activity only while it exists.
        AppEventsManager.registerReceiver(this, true);
    }

    @Override
    protected void onDestroy() {
        AppEventsManager.registerReceiver(this, false);
        super.onDestroy();
    }

    /**
     * Reports RESULT_CANCELED so the caller can tell a dismissal from a pick.
     */
    public void onCloseClick(View view) {
        setResult(RESULT_CANCELED);
        super.finish();
    }

    /**
     * Deletion goes by link, not by row position. searchBookmark returns the first index whose
     * link matches, or -1; in that case nothing is removed, but the list still reloads.
     */
    private void deleteBookmark(final String title, final String link) {
        new AlertDialog.Builder(this)
            .setMessage(MyJavaNatives.translate("Browser", "Are you sure you want to remove this bookmark?"))
            .setPositiveButton(MyJavaNatives.translate("Browser", "YES"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Integer pos = bookmarkTools.searchBookmark(link);
                    if(pos >= 0)
                    bookmarkTools.removeBookmark(pos);

                    new LoadBookmarks().execute();
                    dialog.dismiss();
                }
             })
            .setNegativeButton(MyJavaNatives.translate("Browser", "NO"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * May be invoked off the main thread, so the view update is posted to it.
     */
    @Override
    public void onInterfaceLanguageChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onInterfaceLanguageChangedUi();
            }
        });
    }

    protected void onInterfaceLanguageChangedUi() {
        setStrings();
    }

    private void setStrings() {
        ((TextView)findViewById(R.id.pageTitle)).setText(MyJavaNatives.translate("Browser", "Bookmarks"));
        ((TextView)findViewById(R.id.emptyListText)).setText(MyJavaNatives.translate("Browser", "There are no bookmarks at the moment"));
    }

    /**
     * Returns no value. The work happens in a Runnable posted to the UI thread because it touches
     * views, and onPostExecute only stops the refresh indicator.
     */
    private class LoadBookmarks extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            BookmarkActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listRowData = new ArrayList<HashMap<String, String>>();

                    final ArrayList<String> linkList = bookmarkTools.getLinkList();
                    final ArrayList<String> titleList = bookmarkTools.getTitleList();

                    // Titles are read at the same index as links, so the title list must be at
                    // least as long as the link list.
                    if(linkList.size() > 0){
                        for(int i = 0; i < linkList.size(); i++){
                            HashMap<String, String> hash = new HashMap<String, String>();
                            // An empty title is replaced by a one-based label: the third row, i =
                            // 2, shows "Bookmark 3".
                            if(titleList.get(i).length() == 0){
                                hash.put(TAG_TITLE, "Bookmark " + (i + 1));
                            }
                            else {
                                hash.put(TAG_TITLE, titleList.get(i));
                            }
                            hash.put(TAG_LINK, linkList.get(i));
                            listRowData.add(hash);
                        }

                        adapter = new SimpleAdapter(
                                BookmarkActivity.this,
                                listRowData,
                                R.layout.bookmark_list_row,
                                new String[]{TAG_TITLE, TAG_LINK},
                                new int[]{R.id.title, R.id.link}
                        );

                        listView.setAdapter(adapter);
                        // Registers the placeholder as the list's empty view, then hides it
                        // explicitly because this branch has rows.
                        listView.setEmptyView(linearLayout);
                        linearLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    else{
                        // With no links the list is hidden and the placeholder shown; any earlier
                        // adapter stays set.
                        listView.setVisibility(View.GONE);
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }
}
