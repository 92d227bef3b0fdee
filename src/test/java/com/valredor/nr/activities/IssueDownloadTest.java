/*
 * Checks that downloading an issue the logged-in subscription covers survives failures and ends
 * with the shelf marking the issue as read. The test first makes the download fail twice: once
 * with the server stopped and once with empty articles. It then downloads the issue. It checks
 * that the HTML's images were saved under the issue directory and that its img tags point there.
 * Finally the details screen is closed and the shelf is paused and resumed, so the shelf redraws
 * and the first cover shows its read mark.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.DataHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    @Test
    public void aCoveredIssueDownloadsWithItsImagesLinkedLocallyAndTheShelfMarksIt() {
        ActivityController<ShelvesActivity> shelfScreen = TestSupport.launch();
        ShelvesActivity shelf = shelfScreen.get();
        GridView grid = (GridView) shelf.findViewById(R.id.grid_shelves);
        IssueDetailsActivity details = UserSteps.openIssue(shelf, 0);
        Button download = (Button) details.findViewById(R.id.btnReadPrimary);

        // a subscription that covers the issue
        UserSteps.logIn("mlopez", "longhaul27");
        // the magazine's server not answering: the download fails, other details open free, and it can be tried again
        StandInServer.stop();
        // UserSteps.click expects an alert titled "Error" with this message. The next two
        // assertions require the progress dialog to be dismissed and the button to be enabled
        // again, so a retry is possible.
        UserSteps.click(details, R.id.btnReadPrimary, "Error", "Download error.");
        assertFalse(NRApplication.getAppContext().progress.isShowing());
        assertTrue(download.isEnabled());
        StandInServer.start();
        // the articles file coming back empty: fetched once more, then the download fails
        StandInServer.emptyArticles(true);
        UserSteps.click(details, R.id.btnReadPrimary, "Error", "Download error.");
        StandInServer.emptyArticles(false);
        // The assertion below requires that, after another issue's details are opened, the
        // app-wide progress field is null. The next click on the first screen's button must
        // therefore create a new dialog, and that dialog is then seen showing.
        UserSteps.openIssue(shelf, 1);
        assertNull(NRApplication.getAppContext().progress);
        download.performClick();
        assertTrue(NRApplication.getAppContext().progress.isShowing());
        // The download runs off the test thread, so the test polls until the button label turns to
        // "Read".
        TestSupport.waitUntil("the download", () -> download.getText().toString().equals("Read"));
        assertFalse(NRApplication.getAppContext().progress.isShowing());
        assertTrue(details.issue.isDownloaded);
        assertTrue(new File(details.issue.getIssueDirectory() + "htmlImages").list().length > 0);
        String html = DataHelper.getStringFromLocalFile(details.issue.getHTMLFilePath());
        // Each image tag must point under the issue directory's htmlImages folder, and none may
        // still start with an http address. This proves the page was rewritten to use the copies
        // just saved.
        assertTrue(html.contains("<img src=\"" + details.issue.getIssueDirectory() + "htmlImages/"));
        assertFalse(html.contains("<img src=\"http"));

        details.finish();
        // Pausing and resuming the shelf makes it redraw. The read mark on the first cover then
        // appears asynchronously, which is why the test polls for it.
        shelfScreen.pause().resume();
        TestSupport.waitUntil("the read mark", () -> grid.getChildAt(0).findViewById(R.id.imgReadInShelf).getVisibility() == View.VISIBLE);
    }
}
