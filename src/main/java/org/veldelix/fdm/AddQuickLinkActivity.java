/*
 * Runs a screen where the user types a website address and title to save as a quick link, or taps
 * one of their bookmarks to fill both fields. Each edit of either field re-runs canAdd, which
 * depends on normalizedUrl, so the Add button is enabled and styled only for input that addLink
 * would accept. addLink stores the link through QuickLinksTools, hides the keyboard and finishes
 * with RESULT_OK, while the close button finishes with RESULT_CANCELED. Bookmarks are read once in
 * onCreate into m_bookmarks and shown by BookmarksAdapter under a section header row.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

public class AddQuickLinkActivity extends BrowserThemeActivity {

    private EditText m_urlField;
    private EditText m_titleField;
    private TextView m_addBtn;

    /**
     * Each entry is a two-element array of URL then display title, with URLs unique. It is filled
     * by loadBookmarks before the adapter is attached, and the adapter does not re-read it later.
     */
    private final ArrayList<String[]> m_bookmarks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_quick_link);

        m_urlField = findViewById(R.id.urlField);
        m_titleField = findViewById(R.id.titleField);
        m_addBtn = findViewById(R.id.addBtn);

        ((TextView) findViewById(R.id.pageTitle))
                .setText(MyJavaNatives.translate("Browser", "Add a website"));
        m_urlField.setHint(MyJavaNatives.translate("Browser", "Enter the website address"));
        m_titleField.setHint(MyJavaNatives.translate("Browser", "Title"));
        m_addBtn.setText(MyJavaNatives.translate("Browser", "Add"));

        View closeBtn = findViewById(R.id.closeBtn);
        closeBtn.setContentDescription(MyJavaNatives.translate("Browser", "Close"));
        closeBtn.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // One watcher serves both fields, so editing either the address or the title re-checks
        // whether the input can be added.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateAddButton();
            }
        };
        m_urlField.addTextChangedListener(watcher);
        m_titleField.addTextChangedListener(watcher);

        // The Done key submits only valid input. Returning false otherwise leaves the key to the
        // default editor handling.
        m_titleField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && canAdd()) {
                addLink();
                return true;
            }
            return false;
        });

        m_addBtn.setOnClickListener(v -> addLink());

        loadBookmarks();

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new BookmarksAdapter());

        // The watcher reacts only to later edits, so the button's starting state is set here.
        updateAddButton();
    }

    private void loadBookmarks() {
        BookmarkTools bkt = new BookmarkTools(getApplicationContext());
        bkt.fixBookmarks();

        final ArrayList<String> links = bkt.getLinkList();
        final ArrayList<String> titles = bkt.getTitleList();

        HashSet<String> seen = new HashSet<>();
        // Titles are looked up by the same index as links, so the title list needs an entry at
        // every link index.
        for (int i = 0; i < links.size(); i++) {
            String url = links.get(i);
            // A repeated URL is skipped, so the first occurrence and its title win.
            if (!seen.add(url)) {
                continue;
            }
            String title = titles.get(i);
            if (title == null || title.trim().isEmpty()) {
                title = displayHost(url);
            }
            m_bookmarks.add(new String[] { url, title.trim() });
        }
    }

    // Returns the normalized URL (https is the default scheme), or null if the input does not
    // look like a valid website address.
    private String normalizedUrl() {
        String s = m_urlField.getText().toString().trim();
        // Input that is empty or contains a space is rejected before any scheme handling.
        if (s.isEmpty() || s.indexOf(' ') >= 0) {
            return null;
        }
        if (!s.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*$")) {
            s = "https://" + s;
        }
        if (!s.matches("^(https?|ftp)://.*$")) {
            return null;
        }
        String host = Uri.parse(s).getHost();
        if (host == null || host.isEmpty() || (host.indexOf('.') < 0 && !host.equals("localhost"))) {
            return null;
        }
        return s;
    }

    private boolean canAdd() {
        return normalizedUrl() != null && m_titleField.getText().toString().trim().length() > 0;
    }

    private void updateAddButton() {
        boolean ready = canAdd();
        m_addBtn.setEnabled(ready);
        // The disabled look reuses the close-all drawable and the hint text color.
        m_addBtn.setBackgroundResource(
                ready ? R.drawable.browser_new_tab_button : R.drawable.browser_close_all_button);
        m_addBtn.setTextColor(themeColor(ready ? androidx.appcompat.R.attr.colorAccent
                : R.attr.browserHintText));
    }

    private void addLink() {
        String url = normalizedUrl();
        String title = m_titleField.getText().toString().trim();
        // Validates again because addLink is also reached from the button listener, not only after
        // canAdd.
        if (url == null || title.isEmpty()) {
            return;
        }
        new QuickLinksTools(this).add(url, title);

        // Hides the keyboard before finishing so it does not stay open over the screen that
        // launched this one.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(m_titleField.getWindowToken(), 0);
        }

        setResult(RESULT_OK);
        finish();
    }

    private void useBookmark(String[] bookmark) {
        m_urlField.setText(bookmark[0]);
        m_titleField.setText(bookmark[1]);
        // Setting both texts fires the watcher, which enables the button. The cursor is then put
        // at the end of the title so the user can edit it.
        m_titleField.requestFocus();
        m_titleField.setSelection(m_titleField.length());
    }

    private int themeColor(int attr) {
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(attr, tv, true);
        // With resolveRefs set, a color attribute that points to a resource such as a color state
        // list yields a resource id. Its default color is returned. An inline color comes back
        // directly in tv.data.
        if (tv.resourceId != 0 && tv.type < TypedValue.TYPE_FIRST_COLOR_INT) {
            return getResources().getColorStateList(tv.resourceId, getTheme()).getDefaultColor();
        }
        return tv.data;
    }

    private static String displayHost(final String url) {
        String site = FaviconCache.hostOf(url);
        if (site == null) {
            return url;
        }
        if (site.startsWith("www.")) {
            return site.substring(4);
        }
        return site;
    }

    @Override
    public void onInterfaceLanguageChanged() {
    }

    /**
     * Position 0 is the section header, and position p (p ≥ 1) shows m_bookmarks[p - 1]. Three
     * bookmarks give a count of 4, and no bookmarks give 0, so no header is shown.
     */
    private class BookmarksAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (m_bookmarks.isEmpty()) {
                return 0;
            }
            return m_bookmarks.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : m_bookmarks.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled header from being handed to a bookmark row, and the
            // reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so the ListView fires no item clicks. Bookmark
            // rows take taps through their own listener set in getView.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                View sectionView = convertView;
                if (sectionView == null) {
                    sectionView = getLayoutInflater().inflate(R.layout.browser_list_section, parent, false);
                }
                float density = getResources().getDisplayMetrics().density;
                // Padding of 16 dp and 8 dp is converted to pixels. For example, at density 2 this
                // gives 32 px top and 16 px bottom.
                sectionView.setPadding(0, Math.round(16 * density), 0, Math.round(8 * density));
                ((TextView) sectionView.findViewById(R.id.sectionTitle))
                        .setText(MyJavaNatives.translate("Browser", "All bookmarks"));
                ((TextView) sectionView.findViewById(R.id.sectionCount)).setText("");
                return sectionView;
            }

            View entryView = convertView;
            if (entryView == null) {
                entryView = getLayoutInflater().inflate(R.layout.browser_list_entry, parent, false);
            }

            final String[] bookmark = m_bookmarks.get(position - 1);
            boolean first = position == 1;
            // The header shifts positions by one, so the last bookmark sits at position size, not
            // size - 1.
            boolean last = position == m_bookmarks.size();
            int rowBackground;
            // A single bookmark gets the fully rounded row, and longer lists get top, middle and
            // bottom shapes.
            if (first && last) {
                rowBackground = R.drawable.browser_list_row_single;
            } else if (first) {
                rowBackground = R.drawable.browser_list_row_top;
            } else if (last) {
                rowBackground = R.drawable.browser_list_row_bottom;
            } else {
                rowBackground = R.drawable.browser_list_row_middle;
            }
            entryView.setBackgroundResource(rowBackground);

            entryView.findViewById(R.id.entryDivider).setVisibility(last ? View.GONE : View.VISIBLE);
            entryView.findViewById(R.id.entryTrailing).setVisibility(View.GONE);
            entryView.findViewById(R.id.entryCheck).setVisibility(View.GONE);

            ImageView iconView = entryView.findViewById(R.id.entryIcon);
            Bitmap icon = FaviconCache.instance(AddQuickLinkActivity.this).get(bookmark[0]);
            // A recycled view may still carry the globe's tint, so it is cleared before a favicon
            // is shown.
            if (icon != null) {
                iconView.clearColorFilter();
                iconView.setImageBitmap(icon);
            } else {
                iconView.setImageResource(R.drawable.ic_browser_globe);
                iconView.setColorFilter(themeColor(android.R.attr.textColorPrimary));
            }

            ((TextView) entryView.findViewById(R.id.entryTitle)).setText(bookmark[1]);
            ((TextView) entryView.findViewById(R.id.entrySubtitle)).setText(displayHost(bookmark[0]));
            entryView.setContentDescription(bookmark[1] + ", " + displayHost(bookmark[0]));

            // The listener is set on every bind so a recycled row fills in its current bookmark,
            // not an earlier one.
            entryView.setOnClickListener(v -> useBookmark(bookmark));

            return entryView;
        }
    }
}
