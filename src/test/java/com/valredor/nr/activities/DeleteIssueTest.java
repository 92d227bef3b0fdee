/*
 * Covers deleting a downloaded issue from the shelf in two ways. The first is holding a cover to
 * start wiggle mode and using the cell's delete button. The second is long pressing below a cover
 * on the Downloaded Issues filter and using its popup menu. The issue at filtered position 1 is
 * downloaded first, and its flag, folder and database rows are checked before and after each
 * deletion. The helpers hold a cell for 1600 ms of looper time, press beside a cover for 1000 ms,
 * or hold cell 1 and answer the delete question.
 */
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
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.DatabaseHelper;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class DeleteIssueTest {

    @Test
    public void holdingACoverLetsTheUserDeleteADownloadedIssue() {
        ActivityController<ShelvesActivity> controller = TestSupport.launch();
        ShelvesActivity shelf = controller.get();
        // Cell 0 stays not downloaded, which is why its delete button is expected GONE while the
        // other cells shake.
        Issue issue = UserSteps.download(controller, IssueList.getInstance().filteredIssuesList.get(1), 1);
        File folder = new File(issue.getIssueDirectory());

        // a hold turns wiggle mode on, a release while wiggling turns it off without opening the issue
        hold(shelf, 0);
        assertTrue(shelf.wiggle);
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 0).findViewById(R.id.btnDelete).getVisibility());
        assertNotNull(UserSteps.shelfItem(shelf, 1).findViewById(R.id.shelfViewLayout).getAnimation());
        // Releasing cell 0 while wiggling ends wiggle mode. Idling the main looper runs what the
        // release posted, and no activity is started, so the release did not also open the issue.
        UserSteps.touch(UserSteps.shelfItem(shelf, 0).findViewById(R.id.imgCvr), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shelf.wiggle);
        assertNull(shadowOf(shelf).peekNextStartedActivityForResult());
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 1).findViewById(R.id.btnDelete).getVisibility());

        // The negative answer leaves the flag and the folder in place. Only the positive one
        // removes the folder, the database rows and the read marker on cell 1.
        assertEquals("Delete this issue?", deleteButtonAsks(shelf, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(issue.isDownloaded && folder.isDirectory());
        assertEquals("Delete this issue?", deleteButtonAsks(shelf, DialogInterface.BUTTON_POSITIVE));
        assertFalse(issue.isDownloaded || folder.exists());
        assertTrue(DatabaseHelper.getInstance().getIssuesFromDB().isEmpty());
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 1).findViewById(R.id.imgReadInShelf).getVisibility());

        // on "Downloaded Issues", a long press beside the cover: its menu views or deletes the issue, which then leaves that shelf
        UserSteps.download(controller, issue, 1);
        shadowOf(shelf).clickMenuItem(R.id.menu_item_downloaded_issues);
        TestSupport.waitUntil("one downloaded issue", () -> UserSteps.shelfItem(shelf, 0) != null && UserSteps.shelfItem(shelf, 1) == null);
        // held, then the recent issues while it shakes: the newest, not downloaded, takes its cell and neither shakes nor offers a delete
        hold(shelf, 0);
        shadowOf(shelf).clickMenuItem(R.id.menu_item_recent_issues);
        TestSupport.waitUntil("the recent issues", () -> UserSteps.shelfItem(shelf, 1) != null);
        assertNull(UserSteps.shelfItem(shelf, 0).findViewById(R.id.shelfViewLayout).getAnimation());
        assertEquals(View.GONE, UserSteps.shelfItem(shelf, 0).findViewById(R.id.btnDelete).getVisibility());
        UserSteps.touch(UserSteps.shelfItem(shelf, 0).findViewById(R.id.imgCvr), MotionEvent.ACTION_UP);
        shadowOf(shelf).clickMenuItem(R.id.menu_item_downloaded_issues);
        TestSupport.waitUntil("one downloaded issue", () -> UserSteps.shelfItem(shelf, 0) != null && UserSteps.shelfItem(shelf, 1) == null);
        ListPopupWindow menu = longPressBesideCover(shelf);
        // The menu's first row is the cell's date text, then View at index 1, Buy at 2 and Delete
        // at 3, which the clicks below rely on.
        assertEquals(List.of(UserSteps.text(shelf, R.id.titleg), "View", "Buy", "Delete"), UserSteps.texts(menu.getListView()));
        menu.performItemClick(1);
        assertEquals(IssueDetailsActivity.class.getName(), UserSteps.nextIntent(shelf).getComponent().getClassName());
        longPressBesideCover(shelf).performItemClick(3);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this issue?", shadowOf(question).getMessage().toString());
        UserSteps.ok(question);
        assertFalse(issue.isDownloaded);
        // With its only issue deleted, the Downloaded Issues shelf has an empty grid while the
        // label still names the filter.
        assertEquals(0, ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildCount());
        assertEquals("Downloaded Issues", UserSteps.text(shelf, R.id.filterLabel));
    }

    /** Holds the first cell's date under its cover until the shelf's menu for it pops up. */
    private static ListPopupWindow longPressBesideCover(ShelvesActivity shelf) {
        View grid = shelf.findViewById(R.id.grid_shelves);
        View date = UserSteps.shelfItem(shelf, 0).findViewById(R.id.titleg);
        int[] gridAt = new int[2], dateAt = new int[2];
        grid.getLocationInWindow(gridAt);
        date.getLocationInWindow(dateAt);
        // The touch goes to the grid, so the point is the date's centre relative to the grid: the
        // date's window position minus the grid's, plus half the date's size. A date at (40, 300)
        // sized 100 by 20 in a grid at (0, 100) gives (90, 210).
        float x = dateAt[0] - gridAt[0] + date.getWidth() / 2f, y = dateAt[1] - gridAt[1] + date.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share down time t, and the looper runs 1000 ms between them, longer than the
        // platform's long-press timeout. The popup is then taken as the latest ListPopupWindow.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }

    private static void hold(ShelvesActivity shelf, int position) {
        UserSteps.touch(UserSteps.shelfItem(shelf, position).findViewById(R.id.imgCvr), MotionEvent.ACTION_DOWN);
        // No UP is sent, so the cell stays held after 1600 ms of looper time. Callers release it
        // themselves or switch the filter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    /** Holds the downloaded issue's cover, clicks its delete button and answers the question. */
    private static String deleteButtonAsks(ShelvesActivity shelf, int answer) {
        // Always works on cell 1, where the downloaded issue is, and fails if the hold does not
        // show that cell's delete button.
        hold(shelf, 1);
        View deleteButton = UserSteps.shelfItem(shelf, 1).findViewById(R.id.btnDelete);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The message is read after the answer, so the caller both checks the question and sees
        // its effect.
        return shadowOf(dialog).getMessage().toString();
    }
}
