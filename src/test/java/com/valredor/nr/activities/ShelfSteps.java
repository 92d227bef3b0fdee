package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;

import org.robolectric.Robolectric;

/** Steps the account and purchase tests share. */
class ShelfSteps {

    /** Taps the cover at the given shelf position and returns the details screen it opens. */
    static IssueDetailsActivity openIssue(ShelvesActivity shelf, int position) {
        View cover = ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildAt(position).findViewById(R.id.imgCvr);
        long now = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        return next(shelf, IssueDetailsActivity.class);
    }

    /** Waits for the screen the activity starts for a result, and builds it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        TestSupport.waitUntil("the next screen", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity finished, Activity to) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Fills in the login form and taps Log in. */
    static void logIn(NRDAccountLoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.txtUsername)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnNRDLogin).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
