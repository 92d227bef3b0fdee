package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.util.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Steps the shelf tests share. */
class ShelfSteps {

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static View shelfItem(ShelvesActivity shelf, int position) {
        return ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildAt(position);
    }

    /** Checks that the activity started one of the type for a result, and builds it. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A row of a filter screen as "title|secondary title". */
    static String row(Activity filter, int position) {
        View row = rows(filter).getChildAt(position);
        return ((TextView) row.findViewById(R.id.filterRowTitle)).getText() + "|"
                + ((TextView) row.findViewById(R.id.filterRowSecondaryTitle)).getText();
    }

    /** Picks a row of a filter screen and hands its result back to the shelf. */
    static void pick(ShelvesActivity shelf, Activity filter, int position) {
        rows(filter).performItemClick(rows(filter).getChildAt(position), position, 0);
        shadowOf(shelf).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    private static ListView rows(Activity filter) {
        ListView list = (ListView) filter.findViewById(R.id.filterListView);
        shadowOf(list).populateItems();
        return list;
    }

    /** Taps the cover, downloads the issue as a user who bought it, and goes back to the shelf. */
    static Issue download(ActivityController<ShelvesActivity> controller, Issue issue, int position) {
        ShelvesActivity shelf = controller.get();
        Preferences.getInstance().setProductIDAsPurchased(issue.getProductID());
        touch(shelfItem(shelf, position).findViewById(R.id.imgCvr), MotionEvent.ACTION_DOWN);
        touch(shelfItem(shelf, position).findViewById(R.id.imgCvr), MotionEvent.ACTION_UP);
        TestSupport.waitUntil("the issue's details", () -> shadowOf(shelf).peekNextStartedActivityForResult() != null);
        controller.pause();
        IssueDetailsActivity details = opened(shelf, IssueDetailsActivity.class);
        Button button = (Button) details.findViewById(R.id.btnReadPrimary);
        button.performClick();
        TestSupport.waitUntil("the download", () -> "Read".equals(button.getText().toString()));
        shadowOf(shelf).receiveResult(details.getIntent(), Activity.RESULT_CANCELED, null);
        controller.resume();
        return issue;
    }
}
