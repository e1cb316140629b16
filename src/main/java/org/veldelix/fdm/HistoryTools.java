/*
 * Keeps browsing history as an in-memory list, newest first, capped at 1000 entries, and writes
 * the whole list to SharedPreferences as JSON after each change. Each URL appears once: addVisit()
 * takes any existing entry out and puts it back at the front with a new time. snapshot() and
 * restore() form an undo pair that merges deep copies back in and reinstates the clear generation
 * of the snapshot. All public methods lock the single instance, so calls from different threads
 * are serialized.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Browsing history. One entry per URL: revisiting a page refreshes its time and title instead
 * of appending a duplicate.
 */
public class HistoryTools
{
	/**
	 * Beyond this count the oldest entries are dropped.
	 */
	private static final int MAX_ENTRIES = 1000;
	private static final String PREFERENCES = "browserHistory";
	private static final String ENTRIES = "entries";

	public static class Entry
	{
		public String url;
		public String title;
		public long time;
	}

	/** Opaque undo token; entries are deep-copied so later mutations cannot corrupt it. */
	public static class Snapshot
	{
		private final ArrayList<Entry> entries;
		private final int clearGeneration;

		private Snapshot(ArrayList<Entry> entries, int clearGeneration)
		{
			this.entries = entries;
			this.clearGeneration = clearGeneration;
		}
	}

	private static HistoryTools s_instance;

	public static synchronized HistoryTools instance(Context context)
	{
		if (s_instance == null) {
			s_instance = new HistoryTools(context.getApplicationContext());
		}
		return s_instance;
	}

	private final ArrayList<Entry> m_entries;
	private final SharedPreferences m_preferences;
	// Incremented by clear(); restore() puts back the snapshot's value.
	private int m_clearGeneration;

	private HistoryTools(Context context)
	{
		m_preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

		ArrayList<Entry> entries = null;
		try {
			String json = m_preferences.getString(ENTRIES, null);
			if (json != null) {
				// The TypeToken carries the generic element type, which Gson cannot infer from
				// ArrayList alone.
				entries = new Gson().fromJson(json, new TypeToken<ArrayList<Entry>>() {}.getType());
			}
		} catch (Exception e) {
			// Unparseable JSON leaves the history empty, and the next save overwrites the stored
			// value.
			e.printStackTrace();
		}

		m_entries = (entries != null) ? entries : new ArrayList<>();

		// Drop stored entries without a URL.
		Iterator<Entry> invalid = m_entries.iterator();
		while (invalid.hasNext()) {
			if (invalid.next().url == null) {
				invalid.remove();
			}
		}
	}

	public synchronized ArrayList<Entry> entries()
	{
		// Returns a copy, so callers can iterate without holding the lock and cannot change the
		// stored list.
		return new ArrayList<>(m_entries);
	}

	public synchronized void addVisit(String url, String title)
	{
		Entry entry = take(url);
		if (entry == null) {
			entry = new Entry();
			entry.url = url;
		}

		// A blank new title keeps the title of the entry taken out by take().
		if (title != null && !title.trim().isEmpty()) {
			entry.title = title.trim();
		}
		entry.time = System.currentTimeMillis();

		m_entries.add(0, entry);

		// Entries are trimmed from the end, where the oldest ones sit.
		while (m_entries.size() > MAX_ENTRIES) {
			m_entries.remove(m_entries.size() - 1);
		}
		save();
	}

	public synchronized void updateTitle(String url, String title)
	{
		if (url == null || title == null || title.trim().isEmpty()) {
			return;
		}
		for (Entry entry : m_entries) {
			if (url.equals(entry.url)) {
				// No save when the title is unchanged.
				if (!title.trim().equals(entry.title)) {
					entry.title = title.trim();
					save();
				}
				return;
			}
		}
	}

	public synchronized void remove(String url)
	{
		if (take(url) != null) {
			save();
		}
	}

	public synchronized void removeAll(Collection<String> urls)
	{
		boolean changed = false;
		for (Iterator<Entry> iter = m_entries.iterator(); iter.hasNext();) {
			// Matching is by exact URL string, so a URL with different case or a trailing slash
			// stays.
			if (urls.contains(iter.next().url)) {
				iter.remove();
				changed = true;
			}
		}
		if (changed) {
			save();
		}
	}

	public synchronized void clear()
	{
		m_entries.clear();
		// Callers can compare clearGeneration() values taken at two moments to detect a clear
		// between them.
		m_clearGeneration++;
		save();
	}

	public synchronized Snapshot snapshot()
	{
		ArrayList<Entry> copy = new ArrayList<>();
		for (Entry entry : m_entries) {
			Entry clone = new Entry();
			clone.url = entry.url;
			clone.title = entry.title;
			clone.time = entry.time;
			copy.add(clone);
		}
		return new Snapshot(copy, m_clearGeneration);
	}

	public synchronized void restore(Snapshot snapshot)
	{
		// Entries present now win over snapshot copies with the same URL, so a page revisited
		// after deletion keeps its newer time.
		HashSet<String> existing = new HashSet<>();
		for (Entry entry : m_entries) {
			existing.add(entry.url);
		}

		for (Entry entry : snapshot.entries) {
			if (!existing.contains(entry.url)) {
				m_entries.add(entry);
			}
		}

		// Snapshot entries were appended at the end, so the list is re-sorted newest first to
		// restore the order that addVisit() keeps.
		Collections.sort(m_entries, (entry1, entry2) -> Long.compare(entry2.time, entry1.time));

		while (m_entries.size() > MAX_ENTRIES) {
			m_entries.remove(m_entries.size() - 1);
		}

		// Undo is allowed to resurrect entries from before clear(); make it cancel the clear too.
		m_clearGeneration = snapshot.clearGeneration;
		save();
	}

	public synchronized int clearGeneration()
	{
		return m_clearGeneration;
	}

	private Entry take(String url)
	{
		for (int i = 0; i < m_entries.size(); i++) {
			// Only the first match is removed, which is enough while each URL is stored once.
			if (m_entries.get(i).url.equals(url)) {
				return m_entries.remove(i);
			}
		}
		return null;
	}

	private void save()
	{
		// apply() writes asynchronously, and the full list is serialized on every change.
		m_preferences.edit().putString(ENTRIES, new Gson().toJson(m_entries)).apply();
	}
}
