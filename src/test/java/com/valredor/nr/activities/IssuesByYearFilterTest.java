/*
 * Checks the issues-by-year filter, which is opened from the shelf's menu. The list must have one
 * row per year from 2005 up to IssuesByYearActivity.latestYear, with the newest year first. Each
 * row shows "(n)" when n of that year's issues are downloaded. Picking a row relabels the shelf
 * and narrows the filtered list to that year's issues, newest first.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IssuesByYearFilterTest {

    @Test
    public void issuesByYearListsEachYearWithItsDownloadsAndShowsThePickedYear() {
        ActivityController<ShelvesActivity> controller = TestSupport.launch();
        ShelvesActivity shelf = controller.get();
        int thisYear = IssuesByYearActivity.latestYear;
        // Rows count back from the latest year, so a year's row index is latestYear minus that
        // year. For example, with a latestYear of 2030 there are 26 rows and 2025 sits at row 5.
        int row2025 = thisYear - 2025;

        shadowOf(shelf).clickMenuItem(R.id.menu_item_issues_by_year);
        IssuesByYearActivity years = UserSteps.next(shelf, IssuesByYearActivity.class);
        ListView list = (ListView) years.findViewById(R.id.filterListView);
        assertEquals(thisYear - 2005 + 1, list.getAdapter().getCount());
        assertEquals(thisYear + " Issues |", UserSteps.row(years, 0));
        assertEquals("2025 Issues |", UserSteps.row(years, row2025));
        UserSteps.pick(shelf, years, row2025);
        // Running the main looper lets the shelf apply the picked filter before the label and the
        // list are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2025 Issues", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        List<Issue> shown = IssueList.getInstance().filteredIssuesList;
        // The year's thirteen issues must run from the first to the last in the filtered list,
        // newest first.
        assertEquals(13, shown.size());
        assertEquals("2025-12-01", shown.get(0).dateString);
        assertEquals("2025-01-20", shown.get(12).dateString);

        // Downloading one issue of that year is what makes its row gain the "(1)" count once the
        // filter screen is opened again. The year above it has no download, so its row stays bare.
        UserSteps.download(controller, shown.get(0), 0);
        shadowOf(shelf).clickMenuItem(R.id.menu_item_issues_by_year);
        years = UserSteps.next(shelf, IssuesByYearActivity.class);
        assertEquals("2025 Issues |(1)", UserSteps.row(years, row2025));
        assertEquals("2026 Issues |", UserSteps.row(years, row2025 - 1));
    }
}
