/*
 * Keeps at most one small favicon per host, first in a memory LRU and then as a PNG file written
 * on a single background thread. get() checks a negative set, then memory, then disk; put() stores
 * in memory at once and queues the file write; retainOnly() drops hosts not kept from memory and
 * queues deletion of their files. Memory state is guarded by the instance lock, while the
 * single-thread executor keeps every disk write and deletion in submission order.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Persistent one-favicon-per-host store: a file per host under the app's files dir, with an
 * in-memory cache in front of it.
 */
public class FaviconCache
{
	/**
	 * Edge length in pixels; larger icons are scaled to exactly 64x64, so a 128x64 icon loses its
	 * aspect ratio.
	 */
	private static final int ICON_SIZE = 64;

	private static FaviconCache s_instance;

	private final File m_dir;
	private final ExecutorService m_writer = Executors.newSingleThreadExecutor();
	/**
	 * LruCache counts entries by default, so this holds up to 200 bitmaps.
	 */
	private final LruCache<String, Bitmap> m_memory = new LruCache<>(200);
	// Hosts checked on disk and found without an icon — negative-cached so they don't hit the
	// filesystem on every lookup. Cleared on put() and on retainOnly().
	private final Set<String> m_missing = new HashSet<>();

	private FaviconCache(Context context)
	{
		m_dir = new File(context.getFilesDir(), "favicons");
	}

	public static synchronized FaviconCache instance(Context context)
	{
		if (s_instance == null) {
			// Only the first call's context is used; later arguments are ignored.
			s_instance = new FaviconCache(context.getApplicationContext());
		}
		return s_instance;
	}

	// Host is the storage key: a reported favicon is cached for that host, last writer wins.
	public static String hostOf(String url)
	{
		if (url == null) {
			return null;
		}
		String host = Uri.parse(url).getHost();
		if (host == null || host.isEmpty()) {
			return null;
		}
		// Lowercasing makes hosts differing only in case share one key, and it matches the
		// lowercase-only character class in fileFor().
		return host.toLowerCase();
	}

	private File fileFor(String host)
	{
		// Hosts are alphanumeric plus dots and dashes; defensive sanitizing keeps the name valid.
		return new File(m_dir, host.replaceAll("[^a-z0-9.\\-]", "_") + ".png");
	}

	public synchronized void put(String url, Bitmap icon)
	{
		String host = hostOf(url);
		if (host == null || icon == null || icon.getWidth() <= 0 || icon.getHeight() <= 0) {
			return;
		}

		Bitmap scaled;
		// Icons within 64x64 keep their size; they are never enlarged.
		if (icon.getWidth() > ICON_SIZE || icon.getHeight() > ICON_SIZE) {
			scaled = Bitmap.createScaledBitmap(icon, ICON_SIZE, ICON_SIZE, true);
		} else {
			// Copy so the cached bitmap does not depend on the caller's instance.
			scaled = icon.copy(Bitmap.Config.ARGB_8888, false);
		}

		m_memory.put(host, scaled);
		m_missing.remove(host);

		File file = fileFor(host);
		m_writer.execute(() -> {
			// The directory is created lazily on each write; this does nothing if it already
			// exists.
			m_dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception ignored) {
				file.delete(); // never leave a partial file for get() to fail decoding
			}
		});
	}

	public synchronized Bitmap get(String url)
	{
		String host = hostOf(url);
		if (host == null || m_missing.contains(host)) {
			return null;
		}

		Bitmap icon = m_memory.get(host);
		if (icon != null) {
			return icon;
		}

		File file = fileFor(host);
		// decodeFile gives null for an unreadable file, which then puts the host in the negative
		// set until the next put() or retainOnly().
		if (file.exists()) {
			icon = BitmapFactory.decodeFile(file.getPath());
		}

		if (icon != null) {
			m_memory.put(host, icon);
		} else {
			m_missing.add(host);
		}
		return icon;
	}

	/** Drop icons of hosts not in the given set. */
	public synchronized void retainOnly(Set<String> hosts)
	{
		// Memory drops only the hosts not kept, so a kept icon whose file is still queued for
		// writing is not looked for on disk.
		for (String host : m_memory.snapshot().keySet()) {
			if (!hosts.contains(host)) {
				m_memory.remove(host);
			}
		}
		m_missing.clear();

		final Set<String> keepFiles = new HashSet<>();
		for (String host : hosts) {
			// File names rather than hosts are compared, so the sanitized names line up with what
			// is on disk.
			keepFiles.add(fileFor(host).getName());
		}

		// Run the listing on the same serial queue as put(): a favicon written after this call
		// must not be deleted by the stale listing.
		m_writer.execute(() -> {
			// listFiles returns null when the directory does not exist yet, for example before any
			// icon has been written.
			File[] files = m_dir.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (!keepFiles.contains(file.getName())) {
					file.delete();
				}
			}
		});
	}
}
