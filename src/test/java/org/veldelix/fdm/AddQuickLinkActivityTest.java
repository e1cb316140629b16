/*
 * Drives AddQuickLinkActivity under Robolectric through its URL and title fields, its add button
 * and its bookmark list, then reads the saved links back from QuickLinksTools. The first test
 * checks which inputs keep the button disabled, and how an accepted entry is trimmed and given an
 * https prefix. The second checks that tapping a bookmark row fills both fields and that the
 * keyboard Done action saves the entry.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddQuickLinkActivityTest
{
    /**
     * Holds the activity started by the current test, so that destroy can end it afterwards.
     */
    private ActivityController<AddQuickLinkActivity> c;

    // Destroyed, it leaves AppEventsManager, whose theme change would recreate it in later tests.
    @After
    public void destroy()
    {
        c.destroy();
    }

    private AddQuickLinkActivity start()
    {
        c = Robolectric.buildActivity(AddQuickLinkActivity.class).setup();
        return c.get();
    }

    private static List<QuickLinksTools.Link> stored()
    {
        return new QuickLinksTools(RuntimeEnvironment.getApplication()).links();
    }

    @Test
    public void refusesBadInputAndStoresNormalisedLink()
    {
        AddQuickLinkActivity a = start();
        EditText url = a.findViewById(R.id.urlField);
        EditText title = a.findViewById(R.id.titleField);
        TextView add = a.findViewById(R.id.addBtn);
        assertFalse(add.isEnabled());
        // A click on the disabled button saves nothing and leaves the activity running.
        add.performClick();
        assertFalse(a.isFinishing());

        title.setText(" My site ");
        // Each of these inputs disables the button: an empty URL, one containing a space, a single
        // word without a dot, and a file: URL. A click on them saves nothing.
        for (String bad : new String[] {"", "a b.com", "intranet", "file:///x.txt"}) {
            url.setText(bad);
            assertFalse(bad, add.isEnabled());
            add.performClick();
        }
        assertTrue(stored().isEmpty());
        // localhost is accepted even though it has no dot.
        url.setText("localhost");
        assertTrue(add.isEnabled());
        url.setText("http://a.example.com/x");
        // A blank title disables the button even with a valid URL.
        title.setText(" ");
        assertFalse(add.isEnabled());
        title.setText(" My site ");
        url.setText(" Example.com/x ");
        add.performClick();

        assertEquals(1, stored().size());
        assertEquals("https://Example.com/x", stored().get(0).url);
        assertEquals("My site", stored().get(0).title);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void bookmarkRowFillsFieldsAndDoneAdds()
    {
        BookmarkTools bookmarks = new BookmarkTools(RuntimeEnvironment.getApplication());
        bookmarks.addBookmark("https://www.site.org/p", "");
        bookmarks.addBookmark("https://b.com/", "B");
        bookmarks.addBookmark("https://www.site.org/p", "Again");
        AddQuickLinkActivity a = start();
        ListView list = a.findViewById(R.id.listView);
        // All three bookmarks are listed, including the repeated URL.
        assertEquals(3, list.getAdapter().getCount());

        list.getAdapter().getView(1, null, list).performClick();
        EditText title = a.findViewById(R.id.titleField);
        assertEquals("https://www.site.org/p", ((EditText) a.findViewById(R.id.urlField)).getText().toString());
        assertEquals("site.org", title.getText().toString());
        assertTrue(a.findViewById(R.id.addBtn).isEnabled());

        // The Done action on the title field saves the link just as the button does, and also
        // returns RESULT_OK.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("https://www.site.org/p", stored().get(0).url);
        assertEquals("site.org", stored().get(0).title);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}
