package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.util.Preferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a user does, step by step, shared by the screen tests. */
class UserSteps {

    /** Waits for the screen the activity starts for a result, and returns its intent. */
    static Intent nextIntent(Activity from) {
        Intent[] started = new Intent[1];
        TestSupport.waitUntil("the next screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
            started[0] = next == null ? null : next.intent;
            return started[0] != null;
        });
        return started[0];
    }

    /** Waits for the screen the activity starts for a result, checks its type and builds it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = nextIntent(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returnResult(Activity finished, Activity to) {
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The texts a view shows, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    static void tap(View view) {
        finger(view, 5, 5, 5, 5);
    }

    /** A finger put down at one point, moved to another and lifted. */
    static void finger(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** Lets the app's clock run on. */
    static void letTimePass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the button and waits for the next alert other than a progress dialog; checks its title and message. */
    static AlertDialog click(Activity activity, int button, String title, String message) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(button).performClick();
        TestSupport.waitUntil("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(shown).getTitle().toString());
        if (message != null) {
            assertEquals(message, shadowOf(shown).getMessage().toString());
        }
        return shown;
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills in the login form and taps Log in. */
    static void logIn(NRDAccountLoginActivity login, String user, String password) {
        type(login, R.id.txtUsername, user);
        type(login, R.id.txtPassword, password);
        login.findViewById(R.id.btnNRDLogin).performClick();
    }

    /** Logs in on the login screen opened by itself, and waits until it closes. */
    static void logIn(String user, String password) {
        NRDAccountLoginActivity login = Robolectric.buildActivity(NRDAccountLoginActivity.class, new Intent()).setup().get();
        logIn(login, user, password);
        TestSupport.waitUntil("the login", login::isFinishing);
    }

    static View shelfItem(ShelvesActivity shelf, int position) {
        return ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildAt(position);
    }

    /** Taps the cover at the given shelf position and returns the details screen it opens. */
    static IssueDetailsActivity openIssue(ShelvesActivity shelf, int position) {
        tap(shelfItem(shelf, position).findViewById(R.id.imgCvr));
        return next(shelf, IssueDetailsActivity.class);
    }

    /** Taps the cover, downloads the issue as a user who bought it, and goes back to the shelf. */
    static Issue download(ActivityController<ShelvesActivity> controller, Issue issue, int position) {
        ShelvesActivity shelf = controller.get();
        Preferences.getInstance().setProductIDAsPurchased(issue.getProductID());
        tap(shelfItem(shelf, position).findViewById(R.id.imgCvr));
        Intent intent = nextIntent(shelf);
        controller.pause();
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, intent).setup().get();
        Button button = (Button) details.findViewById(R.id.btnReadPrimary);
        button.performClick();
        TestSupport.waitUntil("the download", () -> "Read".equals(button.getText().toString()));
        shadowOf(shelf).receiveResult(details.getIntent(), Activity.RESULT_CANCELED, null);
        controller.resume();
        return issue;
    }

    /** Taps the newest issue's cover on the shelf and "Read" on its details; waits for the first page. */
    static ArticleActivity readNewestIssue(ShelvesActivity shelf) {
        IssueDetailsActivity details = openIssue(shelf, 0);
        details.findViewById(R.id.btnReadPrimary).performClick();
        ArticleActivity article = next(details, ArticleActivity.class);
        letTimePass(100);
        return article;
    }

    static String counter(ArticleActivity article) {
        return text(article, R.id.tvCurrentPage);
    }

    static WebView shownPage(ArticleActivity article) {
        return (WebView) ((FrameLayout) article.mSwipeView.getChildContainer().getChildAt(article.mPageControl.currentPage)).getChildAt(0);
    }

    static String page(ArticleActivity article) {
        return shadowOf(shownPage(article)).getLastLoadDataWithBaseURL().data;
    }

    /** Opens the archive search with the search key, searches for the keyword and waits for the results. */
    static EbscoSearchActivity searchArchive(ShelvesActivity shelf, String keyword) {
        shelf.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        EbscoSearchActivity search = next(shelf, EbscoSearchActivity.class);
        search.txtKeyword.setText(keyword);
        search.findViewById(R.id.btnSearch).performClick();
        ListView results = (ListView) search.findViewById(R.id.ebscoListView);
        TestSupport.waitUntil("the results", () -> results.getAdapter() != null);
        shadowOf(results).populateItems();
        return search;
    }

    /** Taps a search result and returns the details screen it opens. */
    static IssueDetailsActivity openResult(EbscoSearchActivity search, int row) {
        ListView results = (ListView) search.findViewById(R.id.ebscoListView);
        results.performItemClick(results.getAdapter().getView(row, null, results), row, row);
        return next(search, IssueDetailsActivity.class);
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
        returnResult(filter, shelf);
    }

    private static ListView rows(Activity filter) {
        ListView list = (ListView) filter.findViewById(R.id.filterListView);
        shadowOf(list).populateItems();
        return list;
    }
}
