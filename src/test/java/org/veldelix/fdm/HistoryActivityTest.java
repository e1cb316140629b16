/*
 * Drives HistoryActivity through Robolectric against the HistoryTools store. Before each test the
 * store is cleared and filled with three visits one second apart. The tests check the list,
 * search, and the URL handed back, and the two delete paths: the confirm dialog removes entries at
 * once, an undo bar can put them back, and the removal stays once the bar times out or the
 * activity stops. Each test keeps its controller so the after hook can destroy the activity.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest
{
    private HistoryTools history;
    private ActivityController<HistoryActivity> c;

    @Before
    public void visits()
    {
        history = HistoryTools.instance(RuntimeEnvironment.getApplication());
        // Clearing first makes the three visits below the only entries, so the counts asserted
        // later are exact.
        history.clear();
        for (String url : new String[] {"https://alpha.com/a", "https://beta.org/", "https://gamma.net/"}) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            history.addVisit(url, url.substring(8, 13));
        }
    }

    // Destroyed, it leaves AppEventsManager, whose theme change would recreate it in later tests.
    @After
    public void destroy()
    {
        c.destroy();
    }

    private HistoryActivity start()
    {
        c = Robolectric.buildActivity(HistoryActivity.class).setup();
        return c.get();
    }

    private static BrowserListActivity.Item item(ListView list, int pos)
    {
        return (BrowserListActivity.Item) list.getAdapter().getItem(pos);
    }

    private static void confirm()
    {
        // Clicks the confirm button of the most recently shown dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogConfirm).performClick();
    }

    @Test
    public void listsSearchesAndReturnsUrl()
    {
        HistoryActivity a = start();
        ListView list = a.findViewById(R.id.listView);
        // Three visits give four rows: row 0 carries the visit count '3' as trailing text, and row
        // 1 is gamma, the newest visit.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("3", item(list, 0).trailing);
        assertEquals("https://gamma.net/", item(list, 1).url);

        ((EditText) a.findViewById(R.id.searchField)).setText(" ALPH");
        // ' ALPH' still matches despite the leading space and the case, leaving the leading row
        // plus the alpha visit.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking the visit row finishes the activity with RESULT_OK and that row's URL in the
        // 'url' extra.
        list.getAdapter().getView(1, null, list).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("https://alpha.com/a", shadowOf(a).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void clearAsksThenCommitsWhenUndoTimesOut()
    {
        HistoryActivity a = start();
        // primaryBtn only opens the confirm dialog; the count of three shows nothing is removed
        // before confirm.
        a.findViewById(R.id.primaryBtn).performClick();
        assertEquals(3, history.entries().size());
        confirm();
        assertTrue(history.entries().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyListText).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.undoBar).getVisibility());

        // Seven seconds of main-looper time outlast the undo bar, which then hides; pressing undo
        // afterwards restores nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, a.findViewById(R.id.undoBar).getVisibility());
        a.findViewById(R.id.undoBtn).performClick();
        assertTrue(history.entries().isEmpty());
    }

    @Test
    public void deleteSelectedUndoAndCommitOnLeave()
    {
        HistoryActivity a = start();
        ListView list = a.findViewById(R.id.listView);
        View delete = a.findViewById(R.id.deleteSelectedBtn);
        assertEquals(View.GONE, delete.getVisibility());
        // A long press on row 2 (beta) selects it and reveals delete-selected, which hides again
        // once the deletion is confirmed.
        list.getAdapter().getView(2, null, list).performLongClick();
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        confirm();
        assertEquals(2, history.entries().size());
        assertEquals(View.GONE, delete.getVisibility());
        assertEquals(3, list.getAdapter().getCount());

        // Undo returns beta to index 1, between the other two entries, so the entry comes back at
        // its former position.
        a.findViewById(R.id.undoBtn).performClick();
        assertEquals(3, history.entries().size());
        assertEquals("https://beta.org/", history.entries().get(1).url);
        assertEquals(4, list.getAdapter().getCount());

        list.getAdapter().getView(1, null, list).performLongClick();
        delete.performClick();
        confirm();
        // Stopping the activity hides the undo bar and commits the pending deletion of gamma, so
        // the later undo click changes nothing and beta is first.
        c.pause().stop();
        assertEquals(View.GONE, a.findViewById(R.id.undoBar).getVisibility());
        a.findViewById(R.id.undoBtn).performClick();
        assertEquals(2, history.entries().size());
        assertEquals("https://beta.org/", history.entries().get(0).url);
    }
}
