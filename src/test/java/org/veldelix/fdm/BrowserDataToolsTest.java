/*
 * Tests three preference-backed stores used by the browser. Bookmarks are parallel URL and title
 * lists, history keeps one entry per URL with the newest first, and quick links are read from a
 * JSON array. Robolectric's clock is advanced between history visits so that each visit gets a
 * distinct time.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BrowserDataToolsTest
{
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarksStayPairedAndRepairMismatch()
    {
        BookmarkTools b = new BookmarkTools(ctx);
        // Two URLs with one title are saved first. The later assertions show that the mismatched
        // entries are dropped and the lists pair up again.
        b.saveSharedPreferences(new ArrayList<>(Arrays.asList("x", "y")), new ArrayList<>(Collections.singletonList("X")));
        b.addBookmark("a", "A");
        b.addBookmark("b", "B");
        b.addBookmark("a", "A2");
        assertEquals(Arrays.asList("a", "b", "a"), b.getLinkList());
        // The search returns the first index of a URL, or -1 if the URL is not found.
        assertEquals(0, (int) b.searchBookmark("a"));
        assertEquals(-1, (int) b.searchBookmark("x"));
        // Removing by index removes the URL and its title together.
        b.removeBookmark(1);
        assertEquals(Arrays.asList("a", "a"), b.getLinkList());
        assertEquals(Arrays.asList("A", "A2"), b.getTitleList());
    }

    private static ArrayList<String> urls(HistoryTools h)
    {
        ArrayList<String> out = new ArrayList<>();
        for (HistoryTools.Entry e : h.entries())
            out.add(e.url);
        return out;
    }

    @Test
    public void historyKeepsOneEntryPerUrlNewestFirstAndRestoresSnapshots()
    {
        HistoryTools h = HistoryTools.instance(ctx);
        h.clear();
        for (String url : new String[] {"a", "b", "c", "a"}) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            // The first three visits get the titles " Ta", " Tb" and " Tc", and the repeat of "a"
            // gets " ". Titles are trimmed and a blank one keeps the old title, so "a" moves to
            // the front still titled "Ta".
            h.addVisit(url, h.entries().size() < 3 ? " T" + url : " ");
        }
        assertEquals(Arrays.asList("a", "c", "b"), urls(h));
        assertEquals("Ta", h.entries().get(0).title);
        assertEquals("Tc", h.entries().get(1).title);

        HistoryTools.Snapshot snap = h.snapshot();
        int gen = h.clearGeneration();
        // "B" does not remove "b", so the URL match is case-sensitive.
        h.removeAll(Arrays.asList("c", "B"));
        assertEquals(Arrays.asList("a", "b"), urls(h));
        h.clear();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        h.addVisit("b", "new");
        // The snapshot is merged with the visits made since. The newer "b" stays first with its
        // title "new", and the generation read before clear is expected back.
        h.restore(snap);
        assertEquals(Arrays.asList("b", "a", "c"), urls(h));
        assertEquals("new", h.entries().get(0).title);
        assertEquals(gen, h.clearGeneration());

        h.clear();
        // After 1001 visits, only 1000 remain: the oldest, u0, is dropped.
        for (int i = 0; i <= 1000; i++)
            h.addVisit("u" + i, null);
        assertEquals(1000, h.entries().size());
        assertEquals("u1000", h.entries().get(0).url);
        assertEquals("u1", h.entries().get(999).url);
        h.clear();
    }

    @Test
    public void quickLinksReplaceInPlaceAndRemoveAllCopies()
    {
        QuickLinksTools q = new QuickLinksTools(ctx);
        // Adding a URL again replaces its title in place, and a null title is stored as "".
        q.add("a", "A");
        q.add("b", null);
        q.add("a", "A2");
        assertEquals(2, q.links().size());
        assertEquals("A2", q.links().get(0).title);
        assertEquals("", q.links().get(1).title);

        // The entry without a url is skipped, but the duplicate "c" is kept. remove deletes both
        // copies.
        ctx.getSharedPreferences("browserQuickLinks", Context.MODE_PRIVATE).edit()
            .putString("links", "[{\"url\":\"c\"},{\"title\":\"no url\"},{\"url\":\"c\",\"title\":\"C\"}]").commit();
        assertEquals(2, q.links().size());
        q.remove("c");
        assertTrue(q.links().isEmpty());
        // Unparseable JSON reads as an empty list.
        ctx.getSharedPreferences("browserQuickLinks", Context.MODE_PRIVATE).edit().putString("links", "{bad").commit();
        assertTrue(q.links().isEmpty());
    }
}
