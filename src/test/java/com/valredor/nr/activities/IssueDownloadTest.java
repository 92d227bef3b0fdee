package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.util.DataHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    @Test
    public void downloadOpensTheAccountScreenUnlessTheIssueIsCoveredThenDownloadsItAndTheShelfMarksIt() {
        ActivityController<ShelvesActivity> shelfScreen = TestSupport.launch();
        ShelvesActivity shelf = shelfScreen.get();
        GridView grid = (GridView) shelf.findViewById(R.id.grid_shelves);
        UserSteps.tap(grid.getChildAt(0).findViewById(R.id.imgCvr));
        TestSupport.waitUntil("the details", () -> shadowOf(shelf).peekNextStartedActivityForResult() != null);
        ActivityController<IssueDetailsActivity> detailsScreen = Robolectric.buildActivity(IssueDetailsActivity.class,
                shadowOf(shelf).getNextStartedActivityForResult().intent).setup();
        IssueDetailsActivity details = detailsScreen.get();
        Button download = (Button) details.findViewById(R.id.btnReadPrimary);

        // nobody logged in and nothing bought
        download.performClick();
        Intent account = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(AccountNotLoggedInActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("2026-12-08", account.getStringExtra("nr.extra.datestring"));

        // a subscription that ended before the issue
        detailsScreen.pause().resume();
        logIn("jsmith", "reader2025");
        download.performClick();
        account = shadowOf(details).getNextStartedActivityForResult().intent;
        AccountLoggedInActivity loggedIn = Robolectric.buildActivity(AccountLoggedInActivity.class, account).setup().get();
        assertTrue(((TextView) loggedIn.findViewById(R.id.tvMessage)).getText().toString().startsWith(
                "You have an active subscription, however this issue falls outside your active subscription period. If you"));

        // a subscription that covers it
        detailsScreen.pause().resume();
        logIn("mlopez", "longhaul27");
        download.performClick();
        assertTrue(NRApplication.getAppContext().progress.isShowing());
        TestSupport.waitUntil("the download", () -> download.getText().toString().equals("Read"));
        assertFalse(NRApplication.getAppContext().progress.isShowing());
        assertTrue(details.issue.isDownloaded);
        assertTrue(new File(details.issue.getIssueDirectory() + "htmlImages").list().length > 0);
        String html = DataHelper.getStringFromLocalFile(details.issue.getHTMLFilePath());
        assertTrue(html.contains("<img src=\"" + details.issue.getIssueDirectory() + "htmlImages/"));
        assertFalse(html.contains("<img src=\"http"));

        details.finish();
        shelfScreen.pause().resume();
        TestSupport.waitUntil("the read mark", () -> grid.getChildAt(0).findViewById(R.id.imgReadInShelf).getVisibility() == View.VISIBLE);
    }

    private static void logIn(String user, String password) {
        NRDAccountLoginActivity login = Robolectric.buildActivity(NRDAccountLoginActivity.class, new Intent()).setup().get();
        UserSteps.logIn(login, user, password);
        TestSupport.waitUntil("the login", login::isFinishing);
    }
}
