/*
 * Base screen for browser lists whose rows a subclass supplies, with filtering by search text, a
 * multi-select mode and deferred deletion with undo. reload is the one refresh path: it rebuilds
 * m_items through buildItems, works out card corners, prunes m_selected, redraws the title bar and
 * bottom bars, then tells the adapter. The adapter and the bind methods read m_items, m_selected
 * and m_selectionMode, and their click handlers either toggle a selection key or call openUrl and
 * the folder hooks. showUndo holds an undo and commit pair. The commit runs when the timer fires,
 * when onStop runs or when the next showUndo starts, and undo restores the rows and reloads.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Shared base for the browser's list screens:
 *
 *  - a title with selection mode and a search field,
 *  - rows grouped into rounded cards with a site icon, title and
 *    subtitle (selection checkboxes in selection mode) and trailing
 *    text, plus rows of folder buttons,
 *  - a floating undo bar after a destructive action (deferred
 *    deletion with undo).
 *
 * Subclasses provide the rows ({@link #buildItems}) and the selection
 * bar actions; this class draws all of it.
 */
public abstract class BrowserListActivity extends BrowserThemeActivity {
    /** Undo window before the system's accessibility adjustment. */
    private static final int UNDO_TIMEOUT_MS = 6000;

    /**
     * Row kinds, which also serve as adapter view types; getViewTypeCount returns 3, so these must
     * stay 0, 1 and 2 with no two the same.
     */
    protected static final int TYPE_SECTION = 0;
    protected static final int TYPE_ENTRY = 1;
    protected static final int TYPE_FOLDERS = 2;

    /**
     * Keeps folder keys apart from entry keys in the single m_selected set; folder "Work" is
     * stored as "folder:Work".
     */
    protected static final String FOLDER_KEY_PREFIX = "folder:";

    /** Screen label shown in the title bar. */
    protected abstract String screenTitle();

    /** Placeholder shown in the search field. */
    protected abstract String searchHint();

    /** Text shown when the list has no rows. */
    protected abstract String emptyText(boolean filtered);

    /**
     * Rebuild the row model into the given list for the current search
     * text (trimmed and lower-cased). Implementations can use
     * {@link #matches} to filter their rows.
     */
    protected abstract void buildItems(String lowerQuery,
        ArrayList<Item> out);

    /** Update the subclass's bottom action bar; called outside
        selection mode. */
    protected abstract void updateBottomBar();

    /** Whether selected rows can be moved to a folder — when true the
        selection bar shows a move button that calls
        {@link #onMoveSelected}. */
    protected boolean canMoveSelected() {
        // Read by updateTitleBar on every reload, so a subclass may return a value that changes
        // over time.
        return false;
    }

    protected void onMoveSelected() {
    }

    /** Destructive action for the selection bar button ("Delete
        selected (n)"). */
    protected abstract void onDeleteSelected();

    /**
     * The count includes folder keys as well as entry keys; with three keys selected, %1 becomes
     * "3" and English shows "3 selected".
     */
    protected String selectionTitle() {
        return MyJavaNatives.waQtStringArg(
            MyJavaNatives.translate("Browser", "%1 selected"),
            Integer.toString(m_selected.size()));
    }

    /**
     * Rebuilt on each reload in selection mode, so the number follows m_selected as rows are
     * ticked.
     */
    protected String deleteSelectedText() {
        return MyJavaNatives.waQtStringArg(
            MyJavaNatives.translate("Browser", "Delete selected (%1)"),
            Integer.toString(m_selected.size()));
    }

    /** Count caption shown next to a folder name. */
    protected String folderCountText(String folder) {
        // bindFolder calls this for each folder button it shows; the empty default leaves the
        // caption blank.
        return "";
    }

    /**
     * Every view field is assigned in onCreate, and reload reads most of them, so reload must not
     * run before then.
     */
    private ListView m_listView;
    private TextView m_emptyText;
    private View m_bottomButtons;
    /**
     * Protected so subclasses can read or set the search text; any change to it runs reload
     * through the text watcher.
     */
    protected EditText m_searchField;
    private View m_closeBtn;
    private View m_cancelSelectionBtn;
    private View m_moveSelectedBtn;
    private TextView m_selectAllBtn;
    private TextView m_pageTitle;
    private TextView m_deleteSelectedBtn;
    private View m_undoBar;
    private TextView m_undoText;

    /**
     * Cleared and refilled only in reload, which ends with notifyDataSetChanged so that the
     * adapter positions match the list.
     */
    private final ArrayList<Item> m_items = new ArrayList<>();
    /** Selection keys: the item key for entries, FOLDER_KEY_PREFIX plus
        the folder name for folder buttons. */
    protected final LinkedHashSet<String> m_selected = new LinkedHashSet<>();
    /**
     * Both setSelectionMode and startSelection clear m_selected when they switch this on, so a
     * selection never carries over from an earlier session.
     */
    private boolean m_selectionMode;
    private final ItemsAdapter m_adapter = new ItemsAdapter();

    /**
     * Set and cleared together with m_commitAction, so at most one undo and commit pair is
     * pending.
     */
    private Runnable m_undoAction;
    /** Deferred destructive action, executed when the undo window
        expires, the list is left, or another action starts. */
    private Runnable m_commitAction;
    /**
     * One fixed Runnable instance, so removeCallbacks can cancel the exact timer that postDelayed
     * queued.
     */
    private final Runnable m_undoTimeout = this::commitPendingDeletion;

    /**
     * Which fields are used depends on type. Sections use title and trailing, folder rows use
     * folders, and entries use the rest; reload, not buildItems, sets the card flags.
     */
    protected static class Item {
        int type;
        String key;     // selection key for entries
        String url;     // navigation target for entries
        String title;
        String subtitle;
        String trailing;
        String[] folders; // TYPE_FOLDERS rows: 1 or 2 folder names
        boolean firstInCard;
        boolean lastInCard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_list);
        m_listView = findViewById(R.id.listView);
        m_emptyText = findViewById(R.id.emptyListText);
        m_searchField = findViewById(R.id.searchField);
        m_pageTitle = findViewById(R.id.pageTitle);
        m_closeBtn = findViewById(R.id.closeBtn);
        m_cancelSelectionBtn = findViewById(R.id.cancelSelectionBtn);
        m_moveSelectedBtn = findViewById(R.id.moveSelectedBtn);
        m_selectAllBtn = findViewById(R.id.selectAllBtn);
        m_deleteSelectedBtn = findViewById(R.id.deleteSelectedBtn);
        m_bottomButtons = findViewById(R.id.bottomButtons);
        m_listView.setAdapter(m_adapter);

        // If every selectable key is already selected, this clears them all; otherwise it adds the
        // missing ones. With no selectable keys, containsAll is true and nothing is removed, but
        // updateTitleBar disables the button in that case.
        m_selectAllBtn.setOnClickListener(v -> {
            ArrayList<String> all = selectableKeys();
            if (m_selected.containsAll(all))
                m_selected.removeAll(all);
            else
                m_selected.addAll(all);
            // Reload redraws the checkboxes, the count in the title and the Select all / Deselect
            // all label.
            reload();
        });
        m_moveSelectedBtn.setOnClickListener(v -> onMoveSelected());
        m_deleteSelectedBtn.setOnClickListener(v -> onDeleteSelected());
        m_undoBar = findViewById(R.id.undoBar);
        m_undoText = findViewById(R.id.undoText);
        // Wired once here; showUndo only changes the button's text and description.
        findViewById(R.id.undoBtn).setOnClickListener(v -> undoDeletion());

        m_searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit runs a full rebuild, so buildItems sees the new query on every
                // keystroke.
                reload();
            }
        });
        // Enter: hide keyboard, keep the filter.
        m_searchField.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            // Returning true consumes the editor action, so the field keeps its text and the
            // filter stays applied.
            return true;
        });
        // Scrolling the list hides the keyboard.
        m_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view,
                                                     int state) {
                // Only when the user starts dragging; flings and programmatic scrolls leave the
                // keyboard as it is.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    hideKeyboard();
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible,
                                 int total) {
            }
        });

        // Paired with the call that passes false in onDestroy.
        AppEventsManager.registerReceiver(this, true);
    }

    @Override
    protected void onDestroy() {
        AppEventsManager.registerReceiver(this, false);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Leaving the list must not strand a pending deletion.
        commitPendingDeletion();
        // The commit runs before super.onStop, while the activity's views are still there.
        super.onStop();
    }

    /**
     * Show the floating undo bar. Timer-based deferred deletion: the
     * destructive part runs after the window expires, not immediately.
     */
    protected void showUndo(String text, Runnable undo,
            Runnable commit) {
        // Commit a deletion that is still pending before starting a
        // new one.
        commitPendingDeletion();
        // Stored only after the earlier pair has been committed, so a pending commit is never
        // dropped without running.
        m_undoAction = undo;
        m_commitAction = commit;
        m_undoText.setText(text);
        TextView undoBtn = findViewById(R.id.undoBtn);
        // Translated each time it is shown, so the label follows the current language.
        undoBtn.setText(MyJavaNatives.translate("Browser", "Undo"));
        undoBtn.setContentDescription(
            MyJavaNatives.translate("Browser", "Undo") + ": " + text);

        // The bar floats over the last rows: reserve clearance so
        // they are never permanently hidden.
        float density = getResources().getDisplayMetrics().density;
        // While the bar is shown, the bottom padding is 84dp; at density 2.0 that is 168px.
        // hideUndoBar puts it back to 16dp.
        m_listView.setPadding(m_listView.getPaddingLeft(),
            m_listView.getPaddingTop(), m_listView.getPaddingRight(),
            Math.round(84 * density));

        // The bar fades in over 150 ms while sliding up from 16dp below its place.
        m_undoBar.setAlpha(0f);
        m_undoBar.setTranslationY(16 * density);
        m_undoBar.setVisibility(View.VISIBLE);
        m_undoBar.animate().alpha(1f).translationY(0f).setDuration(150)
            .start();

        // Let the accessibility settings extend the undo window.
        int timeoutMs = UNDO_TIMEOUT_MS;
        // getRecommendedTimeoutMillis exists from API 29 on; before that the window stays at 6000
        // ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AccessibilityManager am = (AccessibilityManager)
                getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null)
                timeoutMs = am.getRecommendedTimeoutMillis(
                    UNDO_TIMEOUT_MS,
                    AccessibilityManager.FLAG_CONTENT_CONTROLS |
                    AccessibilityManager.FLAG_CONTENT_TEXT);
        }
        // Drops any earlier timer so only one expiry is queued.
        m_undoBar.removeCallbacks(m_undoTimeout);
        m_undoBar.postDelayed(m_undoTimeout, timeoutMs);
    }

    /** Run the pending deletion now (timer expiry / leaving the list). */
    protected void commitPendingDeletion() {
        // The runnable is read before hideUndoBar clears the field. This makes a second trigger,
        // such as onStop after the timer has fired, find null and do nothing.
        Runnable commit = m_commitAction;
        hideUndoBar();
        if (commit != null)
            commit.run();
    }

    private void undoDeletion() {
        // Same pattern as the commit, with a reload afterwards so restored rows reappear; a commit
        // does not reload here.
        Runnable undo = m_undoAction;
        hideUndoBar();
        if (undo != null)
            undo.run();
        reload();
    }

    private void hideUndoBar() {
        m_undoAction = null;
        m_commitAction = null;
        // The fields are cleared before this guard, so a call that comes before onCreate has found
        // the views still drops the pending pair.
        if (m_undoBar == null)
            return;
        m_undoBar.removeCallbacks(m_undoTimeout);
        // Padding is reset only when the bar was actually visible, so calling this with nothing
        // pending leaves the layout alone.
        if (m_undoBar.getVisibility() == View.VISIBLE) {
            m_undoBar.animate().cancel();
            m_undoBar.setVisibility(View.GONE);
            float density = getResources().getDisplayMetrics().density;
            m_listView.setPadding(m_listView.getPaddingLeft(),
                m_listView.getPaddingTop(), m_listView.getPaddingRight(),
                Math.round(16 * density));
        }
    }

    @Override
    public void onInterfaceLanguageChanged() {
        // Reload touches views, so it is posted to the UI thread; it fetches the translated
        // strings again.
        runOnUiThread(this::reload);
    }

    public void onCloseClick(View v) {
        // In selection mode, the first close press only leaves the mode.
        if (m_selectionMode) {
            setSelectionMode(false);
            return;
        }
        // RESULT_CANCELED carries no url back to the caller, unlike openUrl.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in this order: leave selection mode, then the subclass's navigateUp,
        // then the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_selectionMode) {
                setSelectionMode(false);
                return true;
            }
            if (navigateUp())
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Back inside the list; returns true when handled. */
    protected boolean navigateUp() {
        return false;
    }

    protected boolean isSelectionMode() {
        return m_selectionMode;
    }

    protected void setSelectionMode(boolean selected) {
        // The selection is cleared both when entering and when leaving the mode.
        m_selectionMode = selected;
        m_selected.clear();
        reload();
    }

    protected ArrayList<String> visibleKeys() {
        // Only entry keys, in current list order; folder keys are left out, unlike selectableKeys.
        ArrayList<String> keys = new ArrayList<>();
        for (Item item : m_items)
            if (item.type == TYPE_ENTRY)
                keys.add(item.key);
        return keys;
    }

    /**
     * Keys the "Select all" toggle covers: entry keys and the keys of
     * all folder buttons, in list order.
     */
    protected ArrayList<String> selectableKeys() {
        ArrayList<String> keys = new ArrayList<>();
        for (Item item : m_items) {
            if (item.type == TYPE_ENTRY) {
                keys.add(item.key);
                continue;
            }
            // A folders row with two names adds two keys.
            if (item.type == TYPE_FOLDERS)
                for (String folder : item.folders)
                    keys.add(FOLDER_KEY_PREFIX + folder);
        }
        return keys;
    }

    /** Return the URL to the caller and close the list. */
    protected void openUrl(String url) {
        Intent result = new Intent();
        // Returned under the extra name "url" with RESULT_OK.
        result.putExtra("url", url);
        setResult(RESULT_OK, result);
        finish();
    }

    protected void reload() {
        m_items.clear();
        // The query is trimmed and lower-cased, so "  GitHub " becomes "github"; toLowerCase uses
        // the default locale.
        String query = m_searchField.getText().toString().trim()
            .toLowerCase();
        buildItems(query, m_items);

        // Card corner flags from the final row list.
        for (int i = 0; i < m_items.size(); i++) {
            Item item = m_items.get(i);
            if (item.type != TYPE_ENTRY)
                continue;
            item.firstInCard = (i == 0) ||
                (m_items.get(i - 1).type != TYPE_ENTRY);
            item.lastInCard = (i == m_items.size() - 1) ||
                (m_items.get(i + 1).type != TYPE_ENTRY);
        }

        // Selections survive filtering; otherwise drop keys that are
        // no longer listed.
        m_selected.retainAll(visibleKeysOrSelected());

        // Uses the raw length, so a field holding only spaces counts as filtered even though
        // buildItems got an empty query.
        boolean filtered = m_searchField.length() > 0;
        m_searchField.setHint(searchHint());

        // Runs after pruning, so the count and the Select all label reflect the surviving keys.
        updateTitleBar();

        m_emptyText.setText(emptyText(filtered));
        // The empty text is set every time but shown only when there are no rows.
        m_emptyText.setVisibility(m_items.isEmpty() ? View.VISIBLE
            : View.GONE);

        // The subclass's bottom buttons and the delete-selected button swap places as the mode
        // changes.
        m_bottomButtons.setVisibility(m_selectionMode ? View.GONE
            : View.VISIBLE);
        // Delete-selected stays visible (greyed) even while nothing is
        // selected.
        m_deleteSelectedBtn.setVisibility(m_selectionMode ? View.VISIBLE
            : View.GONE);
        if (m_selectionMode) {
            m_deleteSelectedBtn.setText(deleteSelectedText());
            boolean hasSel = !m_selected.isEmpty();
            m_deleteSelectedBtn.setEnabled(hasSel);
            // At 40% alpha and disabled, the button stays visible but cannot fire with nothing
            // selected.
            m_deleteSelectedBtn.setAlpha(hasSel ? 1f : 0.4f);
        } else {
            updateBottomBar();
        }
        // The last step, so every row rebinds against the final items, selection and mode.
        m_adapter.notifyDataSetChanged();
    }

    private void updateTitleBar() {
        float density = getResources().getDisplayMetrics().density;
        View titleBar = findViewById(R.id.titleBar);
        // Relative padding mirrors the start and end values under right-to-left layouts; in
        // selection mode they are 8dp and 4dp, otherwise 16dp and 8dp.
        titleBar.setPaddingRelative(
            Math.round((m_selectionMode ? 8 : 16) * density), 0,
            Math.round((m_selectionMode ? 4 : 8) * density), 0);
        // Selection mode: [x] + title + [move][Select all].
        m_cancelSelectionBtn.setVisibility(m_selectionMode
            ? View.VISIBLE : View.GONE);
        m_cancelSelectionBtn.setContentDescription(
            MyJavaNatives.translate("Browser", "Cancel selection"));
        m_closeBtn.setVisibility(m_selectionMode ? View.GONE
            : View.VISIBLE);
        m_closeBtn.setContentDescription(
            MyJavaNatives.translate("Browser", "Close"));
        m_pageTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            m_selectionMode ? 18 : 20);
        m_pageTitle.setText(m_selectionMode ? selectionTitle()
            : screenTitle());
        // "Select all" flips to "Deselect all" once everything is
        // selected.
        ArrayList<String> all = selectableKeys();
        // The empty check is needed because containsAll of an empty list is true, which would
        // otherwise show "Deselect all" with nothing to select.
        boolean allSelected = !all.isEmpty() &&
            m_selected.containsAll(all);
        m_selectAllBtn.setVisibility(m_selectionMode ? View.VISIBLE
            : View.GONE);
        m_selectAllBtn.setText(allSelected
            ? MyJavaNatives.translate("Browser", "Deselect all")
            : MyJavaNatives.translate("Browser", "Select all"));
        // Disabled and dimmed when the list offers nothing to select.
        m_selectAllBtn.setEnabled(!all.isEmpty());
        m_selectAllBtn.setAlpha(all.isEmpty() ? 0.4f : 1f);
        // Outside selection mode the button stays hidden whatever canMoveSelected returns.
        boolean move = m_selectionMode && canMoveSelected();
        m_moveSelectedBtn.setVisibility(move ? View.VISIBLE
            : View.GONE);
        m_moveSelectedBtn.setContentDescription(
            MyJavaNatives.translate("Browser", "Move to folder"));
    }

    /**
     * During a search this returns the selection itself, so retainAll keeps keys hidden by the
     * filter. Without one, keys that are no longer in the list, for example after a deletion, are
     * dropped.
     */
    private ArrayList<String> visibleKeysOrSelected() {
        // While a search is active the whole selection is kept; without
        // one, only keys that are still selectable survive.
        if (m_searchField.length() > 0)
            return new ArrayList<>(m_selected);
        return selectableKeys();
    }

    private void toggleSelected(String key) {
        // remove returns true when the key was present; otherwise the key is added, so each call
        // flips its state.
        if (!m_selected.remove(key))
            m_selected.add(key);
        reload();
    }

    /**
     * A long press enters the mode with an empty selection and ticks that row; already in the
     * mode, it only toggles that row.
     */
    private void startSelection(String firstKey) {
        hideKeyboard();
        if (!m_selectionMode) {
            m_selectionMode = true;
            m_selected.clear();
        }
        toggleSelected(firstKey);
    }

    private static void bindCheckbox(ImageView check, boolean checked) {
        check.setImageResource(checked ? R.drawable.browser_checkbox_on
            : R.drawable.browser_checkbox_off);
    }

    protected void hideKeyboard() {
        // Clearing focus removes the caret; the keyboard is then hidden using the search field's
        // window token.
        m_searchField.clearFocus();
        InputMethodManager imm = (InputMethodManager)
            getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(m_searchField.getWindowToken(), 0);
    }

    /** Set up one of the bottom buttons (primary or secondary); an
        iconRes of 0 hides the icon. */
    protected void setupButton(int buttonId, int iconRes, String text,
            boolean accent, boolean enabled,
            View.OnClickListener listener) {
        View button = findViewById(buttonId);
        // Only R.id.primaryBtn maps to the primary child views; any other id looks up the
        // secondary ones.
        ImageView icon = button.findViewById(buttonId == R.id.primaryBtn
            ? R.id.primaryBtnIcon : R.id.secondaryBtnIcon);
        TextView label = button.findViewById(buttonId == R.id.primaryBtn
            ? R.id.primaryBtnText : R.id.secondaryBtnText);
        // The same colour tints both the icon and the label: colorAccent for accent buttons,
        // textColorPrimary otherwise.
        int color = themeColor(accent
            ? androidx.appcompat.R.attr.colorAccent
            : android.R.attr.textColorPrimary);
        button.setBackgroundResource(accent
            ? R.drawable.browser_new_tab_button
            : R.drawable.browser_close_all_button);
        // A nonzero iconRes also replaces the icon's colour filter, since this method can be
        // called again on the same button.
        icon.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setColorFilter(color);
        }
        label.setText(text);
        label.setTextColor(color);
        button.setEnabled(enabled);
        // A disabled button is drawn at 40% alpha, matching the other dimmed controls.
        button.setAlpha(enabled ? 1f : 0.4f);
        button.setOnClickListener(listener);
    }

    /** Resolve a theme colour attribute, following colour state list
        references to their default colour. */
    protected int themeColor(int attr) {
        TypedValue value = new TypedValue();
        // With references resolved, data holds the colour when the attribute ends in an inline
        // colour.
        getTheme().resolveAttribute(attr, value, true);
        // A remaining resource id whose type is below the colour range points at a resource such
        // as a colour state list; its default colour is used.
        if (value.resourceId != 0 &&
            value.type < TypedValue.TYPE_FIRST_COLOR_INT)
            return getResources().getColorStateList(value.resourceId,
                getTheme()).getDefaultColor();
        return value.data;
    }

    /**
     * Reads m_items directly, so it relies on reload calling notifyDataSetChanged after each
     * rebuild.
     */
    private class ItemsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_items.size();
        }

        @Override
        public Object getItem(int position) {
            return m_items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id; ids are not stable across reloads.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants, because ListView recycles views per type.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return m_items.get(position).type;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row reports itself disabled, so the ListView's own item click and highlight
            // are never used; rows get their own listeners in the bind methods.
            return false;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            Item item = m_items.get(position);
            if (item.type == TYPE_SECTION) {
                // A recycled convertView always comes from the same view type, so reusing it
                // matches the layout chosen here.
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(
                        R.layout.browser_list_section, parent, false);
                bindSection(convertView, item, position == 0);
                return convertView;
            }
            if (item.type == TYPE_FOLDERS) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(
                        R.layout.browser_list_folders, parent, false);
                bindFolder(convertView.findViewById(R.id.folderLeft),
                    item.folders[0]);
                // A row with one folder passes null for the right slot, which bindFolder hides.
                bindFolder(convertView.findViewById(R.id.folderRight),
                    item.folders.length > 1 ? item.folders[1] : null);
                return convertView;
            }
            if (convertView == null)
                convertView = getLayoutInflater().inflate(
                    R.layout.browser_list_entry, parent, false);
            bindEntry(convertView, item);
            return convertView;
        }
    }

    private void bindSection(View view, Item item, boolean first) {
        float d = getResources().getDisplayMetrics().density;
        // The first section sits 16dp from the top, later ones 20dp, and each has 8dp below.
        view.setPadding(0, Math.round((first ? 16 : 20) * d), 0,
            Math.round(8 * d));
        ((TextView) view.findViewById(R.id.sectionTitle))
            .setText(item.title);
        ((TextView) view.findViewById(R.id.sectionCount))
            .setText(item.trailing == null ? "" : item.trailing);
    }

    private void bindFolder(View view, String folder) {
        if (folder == null) {
            // INVISIBLE rather than GONE, so the empty slot keeps its space in the row.
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.folderName)).setText(folder);
        ((TextView) view.findViewById(R.id.folderCount))
            .setText(folderCountText(folder));
        String key = FOLDER_KEY_PREFIX + folder;
        // Stale keys have no effect outside selection mode.
        boolean selected = m_selectionMode && m_selected.contains(key);
        view.setActivated(selected);
        ImageView check = view.findViewById(R.id.folderCheck);
        check.setVisibility(m_selectionMode ? View.VISIBLE : View.GONE);
        bindCheckbox(check, selected);
        // Listeners are reset on every bind because views are recycled; the lambda captures this
        // row's key and folder.
        view.setOnClickListener(v -> {
            if (m_selectionMode)
                toggleSelected(key);
            else
                onFolderClick(folder);
        });
        view.setOnLongClickListener(v -> {
            if (m_selectionMode)
                toggleSelected(key);
            else
                onFolderLongClick(v, folder);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    /** Short tap on a folder button outside selection mode. */
    protected void onFolderClick(String folder) {
    }

    /** Long press on a folder button outside selection mode. */
    protected void onFolderLongClick(View anchor, String folder) {
    }

    private void bindEntry(View view, Item item) {
        // Picks the single, top, bottom or middle background from the two card flags; if both are
        // true, the row stands alone.
        int bg = item.firstInCard && item.lastInCard
            ? R.drawable.browser_list_row_single
            : item.firstInCard
                ? R.drawable.browser_list_row_top
                : item.lastInCard
                    ? R.drawable.browser_list_row_bottom
                    : R.drawable.browser_list_row_middle;
        view.setBackgroundResource(bg);
        // The divider is hidden under the last row of a card.
        view.findViewById(R.id.entryDivider).setVisibility(
            item.lastInCard ? View.GONE : View.VISIBLE);

        boolean selected = m_selectionMode && m_selected.contains(item.key);

        ImageView icon = view.findViewById(R.id.entryIcon);
        ImageView check = view.findViewById(R.id.entryCheck);
        View iconFrame = view.findViewById(R.id.entryIconFrame);
        // In selection mode the checkbox takes the site icon's place.
        icon.setVisibility(m_selectionMode ? View.GONE : View.VISIBLE);
        check.setVisibility(m_selectionMode ? View.VISIBLE : View.GONE);
        // The icon background disappears in selection mode.
        iconFrame.setBackgroundResource(m_selectionMode ? 0
            : R.drawable.browser_site_icon_background);
        bindCheckbox(check, selected);

        // Both branches set the image and the colour filter, so a recycled view does not keep the
        // last row's favicon or tint.
        Bitmap fav = FaviconCache.instance(this).get(item.url);
        if (fav != null) {
            // A favicon is shown untinted.
            icon.clearColorFilter();
            icon.setImageBitmap(fav);
        } else {
            // Fallback globe, tinted with the primary text colour.
            icon.setImageResource(R.drawable.ic_browser_globe);
            icon.setColorFilter(themeColor(android.R.attr.textColorPrimary));
        }

        ((TextView) view.findViewById(R.id.entryTitle))
            .setText(item.title);
        TextView subtitle = view.findViewById(R.id.entrySubtitle);
        subtitle.setText(item.subtitle);
        // The subtitle is hidden when null or empty, while trailing hides only on null, so an
        // empty trailing string keeps its view.
        subtitle.setVisibility(item.subtitle == null ||
            item.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        TextView trailing = view.findViewById(R.id.entryTrailing);
        trailing.setText(item.trailing);
        trailing.setVisibility(item.trailing == null ? View.GONE
            : View.VISIBLE);

        // Combined spoken label for TalkBack (title, then subtitle).
        view.setContentDescription(
            item.title + ", " + (item.subtitle == null ? "" : item.subtitle));

        // Selected-row state while ticked.
        view.setSelected(selected);

        // A tap toggles the row in selection mode; otherwise it returns the row's url and closes
        // the screen.
        view.setOnClickListener(v -> {
            if (m_selectionMode)
                toggleSelected(item.key);
            else
                openUrl(item.url);
        });
        view.setOnLongClickListener(v -> {
            // A long press always goes through startSelection, even when selection mode is already
            // on.
            startSelection(item.key);
            return true;
        });
    }

    protected static String displayHost(String url) {
        // When no host is found, the whole url is returned unchanged.
        String host = FaviconCache.hostOf(url);
        if (host == null)
            return url;
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    protected static boolean matches(String lowerQuery,
            String... fields) {
        // An empty query matches every row.
        if (lowerQuery.isEmpty())
            return true;
        for (String field : fields) {
            // The query must already be lower-cased, as reload passes it; null fields are skipped,
            // so "hub" matches the title "GitHub".
            if (field != null &&
                field.toLowerCase().contains(lowerQuery))
                return true;
        }
        return false;
    }
}
