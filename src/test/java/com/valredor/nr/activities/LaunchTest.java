/*
 * Checks the shelf on a first launch. The filtered list must hold the 24 newest issues in strictly
 * descending date order, under the "Recent Issues" label. Only the first cover carries the
 * latest-issue badge. The test then waits until the small cover files have been saved and the
 * second cover is drawn at its expected height.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchShowsTheTwentyFourNewestIssuesWithTheirCovers() {
        ShelvesActivity shelf = TestSupport.launch().get();
        List<Issue> shown = IssueList.getInstance().filteredIssuesList;
        assertEquals(24, shown.size());
        assertEquals("Recent Issues", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        // Each date must be strictly after the next one, so two issues with the same date would
        // fail the test.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.get(i - 1).issueDate.after(shown.get(i).issueDate));
        }
        GridView grid = (GridView) shelf.findViewById(R.id.grid_shelves);
        View first = grid.getChildAt(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgLatest).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.imgLatest).getVisibility());
        // Covers arrive asynchronously, so the test polls both for a non-empty small cover file
        // for the newest issue and for the second shelf item's drawable reaching a height of 133.
        TestSupport.waitUntil("the small covers", () -> new File(shown.get(0).getActualMagazineLocalCoverPathSmall()).length() > 0
                && coverHeight(grid.getChildAt(1)) == 133);
    }

    /**
     * Returns the intrinsic height of the drawable in a shelf item's cover view. This fails if
     * that view has no drawable yet.
     */
    private static int coverHeight(View shelfItem) {
        return ((CoverImageView) shelfItem.findViewById(R.id.imgCvr)).getDrawable().getIntrinsicHeight();
    }
}
