/*
 * Runs BookmarkActivity under Robolectric with AsyncTasks executed inline, so bookmark loading has
 * finished once the main looper is idled. The first test checks the listed rows, the placeholder
 * title for an untitled bookmark and the URL returned for a picked row. The second deletes the
 * only bookmark through a long press and its dialog. It then checks that the empty placeholder
 * replaces the list, also in a newly started activity.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest
{
    private Context ctx;
    /**
     * Every controller started by a test is kept here, so that destroy can end them all.
     */
    private final List<ActivityController<BookmarkActivity>> started = new ArrayList<>();

    @Before
    public void directTasks()
    {
        ctx = RuntimeEnvironment.getApplication();
        // Running each task on the calling thread makes the background loading synchronous.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // Destroyed ones leave AppEventsManager, whose theme change would recreate them in later tests.
    @After
    public void destroy()
    {
        for (ActivityController<BookmarkActivity> c : started)
            c.destroy();
    }

    private BookmarkActivity start()
    {
        ActivityController<BookmarkActivity> c = Robolectric.buildActivity(BookmarkActivity.class).setup();
        started.add(c);
        // Idling delivers the posted load results to the list before the activity is returned.
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    @Test
    public void listsBookmarksAndReturnsPickedUrl()
    {
        BookmarkTools tools = new BookmarkTools(ctx);
        tools.addBookmark("https://a.com/", "A");
        tools.addBookmark("https://b.com/", "");
        BookmarkActivity a = start();
        ListView list = a.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.emptyList).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // The untitled bookmark at position 1 is expected to show the numbered placeholder
        // "Bookmark 2".
        assertEquals("Bookmark 2", ((Map<?, ?>) list.getAdapter().getItem(1)).get("title"));

        // Picking a row finishes with RESULT_OK and puts that bookmark's URL in the "url" extra.
        list.performItemClick(null, 1, 1);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("https://b.com/", shadowOf(a).getResultIntent().getStringExtra("url"));
    }

    @Test
    public void longPressDeletesAndEmptyListShowsPlaceholder()
    {
        new BookmarkTools(ctx).addBookmark("https://a.com/", "A");
        BookmarkActivity a = start();
        ListView list = a.findViewById(R.id.listView);
        // The long-press listener is called directly for position 0, which opens the confirmation
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(new BookmarkTools(ctx).getLinkList().isEmpty());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyList).getVisibility());

        BookmarkActivity empty = start();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyList).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.listView).getVisibility());
    }
}
