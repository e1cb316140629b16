/*
 * Fills the base list screen with browsing history, grouped under day headers ("Today",
 * "Yesterday" or a long date) that show how many pages each group holds. Clearing all history or
 * deleting selected pages asks for confirmation, takes a HistoryTools snapshot, applies the change
 * and offers undo through showUndo, which restores the snapshot. pruneFavicons, passed to showUndo
 * as a third callback, keeps cached icons only for hosts still in bookmarks or history.
 */
package org.veldelix.fdm;

import android.os.Bundle;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

public class HistoryActivity extends BrowserListActivity
{
	private HistoryTools m_history;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Assigned before super.onCreate, so any override here that reads it sees a value if the
		// base class calls it during setup.
		m_history = HistoryTools.instance(this);
		super.onCreate(savedInstanceState);
		reload();
	}

	@Override
	protected String screenTitle()
	{
		return MyJavaNatives.translate("Browser", "History");
	}

	@Override
	protected String searchHint()
	{
		return MyJavaNatives.translate("Browser", "Search history");
	}

	@Override
	protected String emptyText(boolean searching)
	{
		if (searching) {
			return MyJavaNatives.translate("Browser", "No pages found");
		}
		return MyJavaNatives.translate("Browser", "There is no browsing history");
	}

	@Override
	protected void buildItems(String filter, ArrayList<Item> items)
	{
		// The time format follows the device's 12/24-hour setting.
		DateFormat time = android.text.format.DateFormat.getTimeFormat(this);
		DateFormat day = DateFormat.getDateInstance(DateFormat.LONG);

		long today = startOfDay(System.currentTimeMillis(), 0);
		long yesterday = startOfDay(System.currentTimeMillis(), -1);

		Item current = null;
		// Sentinel day; the current == null check marks the first group anyway.
		long currentDay = Long.MIN_VALUE;
		int count = 0;

		for (HistoryTools.Entry entry : m_history.entries()) {
			// Untitled pages fall back to their host, and the filter is matched against that
			// fallback too.
			String title = (entry.title != null && !entry.title.isEmpty()) ? entry.title : displayHost(entry.url);

			if (!matches(filter, title, entry.url)) {
				continue;
			}

			long entryDay = startOfDay(entry.time, 0);
			// Grouping only compares with the previous entry, so it relies on entries() being
			// newest first, which HistoryTools keeps by inserting at index 0 and sorting in
			// restore(); each day is then one contiguous run.
			if (current == null || entryDay != currentDay) {
				if (current != null) {
					// The day header shows the number of pages in its group
					current.trailing = Integer.toString(count);
				}

				current = new Item();
				current.type = TYPE_SECTION;
				current.title = (entryDay == today) ? MyJavaNatives.translate("Browser", "Today") : (entryDay == yesterday) ? MyJavaNatives.translate("Browser", "Yesterday") : day.format(new Date(entryDay));
				items.add(current);

				count = 0;
			}

			Item row = new Item();
			row.type = TYPE_ENTRY;
			row.title = title;
			row.subtitle = displayHost(entry.url);
			row.trailing = time.format(new Date(entry.time));
			row.url = entry.url;
			// The URL is the selection key, so m_selected holds URLs that can go straight to
			// removeAll().
			row.key = entry.url;
			items.add(row);

			count++;
			currentDay = entryDay;
		}

		if (current != null) {
			current.trailing = Integer.toString(count);
		}
	}

	/**
	 * Moves the timestamp to local midnight, then shifts by whole days; 15:30 with -1 gives the
	 * previous day at 00:00, and Calendar handles month and year boundaries.
	 */
	private static long startOfDay(long millis, int offsetDays)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, offsetDays);
		return cal.getTimeInMillis();
	}

	@Override
	protected void updateBottomBar()
	{
		// Clear is enabled whenever any history exists, but Select only when the current filter
		// leaves rows with keys.
		boolean nonEmpty = !m_history.entries().isEmpty();

		setupButton(R.id.primaryBtn, R.drawable.ic_browser_trash, MyJavaNatives.translate("Browser", "Clear history"), false, nonEmpty, v -> confirmClear());
		setupButton(R.id.secondaryBtn, 0, MyJavaNatives.translate("Browser", "Select"), false, !visibleKeys().isEmpty(), v -> setSelectionMode(true));
	}

	@Override
	protected void onDeleteSelected()
	{
		confirmDelete(new ArrayList<>(m_selected));
	}

	private void confirmClear()
	{
		BrowserConfirmDialog.show(
				this,
				MyJavaNatives.translate("Browser MainMenu", "Clear history"),
				Collections.singletonList(MyJavaNatives.translate("Browser", "All browsing history will be deleted.")),
				MyJavaNatives.translate("Browser", "Clear history"),
				() -> {
					// The snapshot is taken before clearing; restoring it also returns the clear
					// generation to its earlier value.
					HistoryTools.Snapshot snapshot = m_history.snapshot();

					m_history.clear();
					reload();

					showUndo(
							MyJavaNatives.translate("Browser", "History cleared"),
							() -> m_history.restore(snapshot),
							this::pruneFavicons
					);
				}
		);
	}

	private void confirmDelete(Collection<String> urls)
	{
		// A single page uses its own sentence; otherwise %1 is replaced with the count, e.g. "3
		// pages will be removed from history."
		String text = (urls.size() == 1) ? MyJavaNatives.translate("Browser", "1 page will be removed from history.") : MyJavaNatives.waQtStringArg(MyJavaNatives.translate("Browser", "%1 pages will be removed from history."), Integer.toString(urls.size()));

		BrowserConfirmDialog.show(
				this,
				MyJavaNatives.translate("Browser", "Confirm deletion"),
				Collections.singletonList(text),
				MyJavaNatives.translate("Browser", "Delete"),
				() -> {
					HistoryTools.Snapshot snapshot = m_history.snapshot();

					m_history.removeAll(urls);
					setSelectionMode(false);

					showUndo(
							(urls.size() == 1) ? MyJavaNatives.translate("Browser", "1 page deleted") : MyJavaNatives.waQtStringArg(MyJavaNatives.translate("Browser", "%1 pages deleted"), Integer.toString(urls.size())),
							() -> m_history.restore(snapshot),
							this::pruneFavicons
					);
				}
		);
	}

	private void pruneFavicons()
	{
		// Favicons prune is bookmark-aware: a bookmarked site keeps its favicon
		HashSet<String> hosts = new HashSet<>();
		// Bookmarked hosts are added so their icons survive even when no history entry for them
		// remains.
		for (String bookmark : new BookmarkTools(getApplicationContext()).getLinkList()) {
			addHost(hosts, bookmark);
		}
		for (HistoryTools.Entry entry : m_history.entries()) {
			addHost(hosts, entry.url);
		}
		FaviconCache.instance(this).retainOnly(hosts);
	}

	private static void addHost(HashSet<String> hosts, String url)
	{
		String host = FaviconCache.hostOf(url);
		if (host != null) {
			hosts.add(host);
		}
	}
}
