/*
 * Checks the My Articles filter using one article bought from the archive search. The result's
 * product ID is marked purchased, so its Download button fetches it straight away. The filter
 * lists "All Articles" and then one row per year, with a count of downloaded articles. Picking a
 * year shows only that article, with its title, author and the blank cover. A fresh shelf, created
 * as after a rotation, keeps the "All Articles" label and still opens the article.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyArticlesFilterTest {

    @Test
    public void myArticlesListsTheYearsOfDownloadedArticlesAndShowsThePickedYear() {
        ShelvesActivity shelf = TestSupport.launch().get();

        // download an archive article the user bought: search, pick it, Download
        EbscoSearchActivity search = UserSteps.searchArchive(shelf, "suburbs");
        // Marking the first search result's product ID as purchased lets the details button
        // download it without going through the store.
        Preferences.getInstance().setProductIDAsPurchased(EbscoList.getInstance().resultsList.get(0).getProductID());
        IssueDetailsActivity details = UserSteps.openResult(search, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        // The details screen finishes once the download is done.
        TestSupport.waitUntil("the download", details::isFinishing);
        // The shelf is then given a canceled result for the search screen, which brings it back to
        // its normal state.
        shadowOf(shelf).receiveResult(search.getIntent(), Activity.RESULT_CANCELED, null);

        shadowOf(shelf).clickMenuItem(R.id.menu_item_my_articles);
        FilterArticlesActivity filter = UserSteps.next(shelf, FilterArticlesActivity.class);
        // Row 0 of this filter is "All Articles", so each year sits one row below its distance
        // from latestYear. For example, with a latestYear of 2030, 2025 is at row 6.
        int row2025 = FilterArticlesActivity.latestYear - 2025 + 1;
        assertEquals("All Articles|", UserSteps.row(filter, 0));
        assertEquals("2025|(1)", UserSteps.row(filter, row2025));
        UserSteps.pick(shelf, filter, row2025);
        // Running the main looper lets the shelf apply the picked year before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2025 Articles", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        assertEquals(1, IssueList.getInstance().filteredIssuesList.size());
        View item = UserSteps.shelfItem(shelf, 0);
        assertEquals("The Suburbs Decide", ((TextView) item.findViewById(R.id.ebscoTitle)).getText().toString());
        assertEquals("Dana Whit", ((TextView) item.findViewById(R.id.ebscoAuthor)).getText().toString());
        // An article has no cover image of its own, so its shelf item must show the shelf_blank
        // drawable.
        assertEquals(R.drawable.shelf_blank, shadowOf(((ImageView) item.findViewById(R.id.imgCvr)).getDrawable()).getCreatedFromResId());

        // "All Articles", then the shelf created again (the device turned): its label, and a tap on the article's cover opens it
        shadowOf(shelf).clickMenuItem(R.id.menu_item_my_articles);
        UserSteps.pick(shelf, UserSteps.next(shelf, FilterArticlesActivity.class), 0);
        // A new ShelvesActivity is built from a main intent, with no saved state passed in. The
        // label and the article it shows must therefore come from state kept outside the activity.
        ShelvesActivity turned = Robolectric.buildActivity(ShelvesActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The new shelf fills its grid asynchronously, so the test polls until the first item
        // exists.
        TestSupport.waitUntil("the article", () -> UserSteps.shelfItem(turned, 0) != null);
        assertEquals("All Articles", UserSteps.text(turned, R.id.filterLabel));
        assertEquals("The Suburbs Decide", UserSteps.openIssue(turned, 0).issue.coverTitle);
    }
}
