package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.DatabaseHelper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeleteIssueTest {

    @Test
    public void holdingACoverLetsTheUserDeleteADownloadedIssue() {
        ActivityController<ShelvesActivity> controller = TestSupport.launch();
        ShelvesActivity shelf = controller.get();
        Issue issue = UserSteps.download(controller, IssueList.getInstance().filteredIssuesList.get(1), 1);
        File folder = new File(issue.getIssueDirectory());

        // a hold turns wiggle mode on, a release while wiggling turns it off without opening the issue
        hold(shelf, 0);
        assertTrue(shelf.wiggle);
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 0).findViewById(R.id.btnDelete).getVisibility());
        assertNotNull(UserSteps.shelfItem(shelf, 1).findViewById(R.id.shelfViewLayout).getAnimation());
        UserSteps.touch(UserSteps.shelfItem(shelf, 0).findViewById(R.id.imgCvr), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shelf.wiggle);
        assertNull(shadowOf(shelf).peekNextStartedActivityForResult());
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 1).findViewById(R.id.btnDelete).getVisibility());

        assertEquals("Delete this issue?", deleteButtonAsks(shelf, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(issue.isDownloaded && folder.isDirectory());
        assertEquals("Delete this issue?", deleteButtonAsks(shelf, DialogInterface.BUTTON_POSITIVE));
        assertFalse(issue.isDownloaded || folder.exists());
        assertTrue(DatabaseHelper.getInstance().getIssuesFromDB().isEmpty());
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 1).findViewById(R.id.imgReadInShelf).getVisibility());
    }

    private static void hold(ShelvesActivity shelf, int position) {
        UserSteps.touch(UserSteps.shelfItem(shelf, position).findViewById(R.id.imgCvr), MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /** Holds the downloaded issue's cover, clicks its delete button and answers the question. */
    private static String deleteButtonAsks(ShelvesActivity shelf, int answer) {
        hold(shelf, 1);
        View deleteButton = UserSteps.shelfItem(shelf, 1).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }
}
