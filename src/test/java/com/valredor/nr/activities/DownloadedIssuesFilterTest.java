/*
 * Checks that the Downloaded Issues filter keeps showing only the one downloaded issue in three
 * cases. The first is after an intent forcing the latest list to reload. The second is after a
 * round trip to the account screen. The third is when the filter is chosen from an issue details
 * screen's menu. The issue at filtered position 2 is downloaded, and its date string is kept to
 * identify it.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.NRConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadedIssuesFilterTest {

    @Test
    public void downloadedIssuesShowsOnlyTheDownloadedIssueEvenAfterAPushReloadsTheList() {
        ActivityController<ShelvesActivity> controller = TestSupport.launch();
        ShelvesActivity shelf = controller.get();
        // The date string is kept so the check after the reload compares by date rather than by
        // object.
        String date = UserSteps.download(controller, IssueList.getInstance().filteredIssuesList.get(2), 2).dateString;

        // a push notification for a new issue reloads the list from the web
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra(NRConstants.EXTRA_FORCE_RELOAD_LATEST, "YES"));
        // The wait ends once the latest dialog, shown for the reload, is no longer showing.
        TestSupport.waitUntil("the reloaded list", () -> !ShadowDialog.getLatestDialog().isShowing());

        shadowOf(shelf).clickMenuItem(R.id.menu_item_downloaded_issues);
        // Idling the main looper lets the filter apply before the label and list are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloaded Issues", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        assertEquals(1, IssueList.getInstance().filteredIssuesList.size());
        assertEquals(date, IssueList.getInstance().filteredIssuesList.get(0).dateString);
        assertEquals(View.VISIBLE, UserSteps.shelfItem(shelf, 0).findViewById(R.id.imgReadInShelf).getVisibility());

        // back from another screen, the label still names the filter
        shadowOf(shelf).clickMenuItem(R.id.menu_item_account);
        UserSteps.returnResult(UserSteps.next(shelf, AccountNotLoggedInActivity.class), shelf);
        assertEquals("Downloaded Issues", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        assertEquals(1, IssueList.getInstance().filteredIssuesList.size());

        // from an issue's details, its menu's "Downloaded Issues" goes back to the shelf with that filter
        shadowOf(shelf).clickMenuItem(R.id.menu_item_recent_issues);
        // Recent issues are shown again so that cell 0 opens a details screen. The filter picked
        // from that screen's menu reaches the shelf through returnResult.
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        shadowOf(details).clickMenuItem(R.id.menu_item_downloaded_issues);
        UserSteps.returnResult(details, shelf);
        assertEquals("Downloaded Issues", ((TextView) shelf.findViewById(R.id.filterLabel)).getText().toString());
        assertEquals(1, IssueList.getInstance().filteredIssuesList.size());
    }
}
