/*
 * Checks that the Recent Issues menu item restores the 24 newest issues after another filter has
 * emptied the shelf. Each menu click is followed by running the main looper, so the filter has
 * been applied before the grid and the list are read.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentIssuesFilterTest {

    @Test
    public void recentIssuesBringsBackTheTwentyFourNewestIssues() {
        ShelvesActivity shelf = TestSupport.launch().get();
        shadowOf(shelf).clickMenuItem(R.id.menu_item_downloaded_issues);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing has been downloaded on this fresh launch, so the downloaded-issues filter leaves
        // the grid with no children.
        assertEquals(0, ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildCount());

        shadowOf(shelf).clickMenuItem(R.id.menu_item_recent_issues);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recent Issues", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        List<Issue> shown = IssueList.getInstance().filteredIssuesList;
        // The list must again hold 24 issues, starting with the newest, and the grid must be
        // redrawn with items.
        assertEquals(24, shown.size());
        assertEquals("2026-12-08", shown.get(0).dateString);
        assertEquals("2025-06-09", shown.get(23).dateString);
        assertTrue(((GridView) shelf.findViewById(R.id.grid_shelves)).getChildCount() > 0);
    }
}
