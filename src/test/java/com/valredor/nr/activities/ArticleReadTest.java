package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.IssueDownloader;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ArticleReadTest {

    @Test
    public void pagesTurnByButtonAndSwipeAndAPageReadTwoSecondsReopensAfterARestart() {
        ShelvesActivity shelf = TestSupport.launch().get();
        IssueDownloader.getInstance().downloadIssue(IssueList.getInstance().filteredIssuesList.get(0));
        ArticleActivity article = readNewestIssue(shelf);
        assertEquals("1 / 4", counter(article));
        assertTrue(page(article).contains("<h1>Looking Ahead to 2027</h1>"));
        tap(article.findViewById(R.id.btnNavRight));
        assertEquals("2 / 4", counter(article));
        tap(article.findViewById(R.id.btnNavLeft));
        assertEquals("1 / 4", counter(article));
        finger(article.mSwipeView, 300, 100, 100, 100);
        assertEquals("2 / 4", counter(article));
        assertTrue(page(article).contains("<h1>The Best Books of 2026</h1>"));

        // touching the top bar scrolls the page to its top
        WebView shown = shownPage(article);
        finger(article.mSwipeView, 100, 300, 100, 100);
        assertEquals(200, shown.getScrollY());
        tap(article.findViewById(R.id.topnav_control));
        assertEquals(0, shown.getScrollY());

        letTimePass(2000);
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(
                log -> log.msg.equals("Android Events|Article Read|2026-12-08: The Best Books of 2026 by Anya Roth|-1")));

        // a restart: the memory is gone, what the app stored stays
        IssueList.getInstance().masterIssuesList.clear();
        ShelvesActivity relaunched = TestSupport.launch().get();
        TestSupport.waitUntil("the list refreshed from the web", () -> ShadowLog.getLogsForTag("GetXMLFromWebTask").size() == 2);
        assertEquals("2 / 4", counter(readNewestIssue(relaunched)));
    }

    /** Taps the newest issue's cover on the shelf and "Read" on its details; waits for the first page. */
    static ArticleActivity readNewestIssue(ShelvesActivity shelf) {
        tap(((GridView) shelf.findViewById(R.id.grid_shelves)).getChildAt(0).findViewById(R.id.imgCvr));
        TestSupport.waitUntil("the details", () -> shadowOf(shelf).peekNextStartedActivityForResult() != null);
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class,
                shadowOf(shelf).getNextStartedActivityForResult().intent).setup().get();
        details.findViewById(R.id.btnReadPrimary).performClick();
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        letTimePass(100);
        return article;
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

    static String counter(ArticleActivity article) {
        return ((TextView) article.findViewById(R.id.tvCurrentPage)).getText().toString();
    }

    static WebView shownPage(ArticleActivity article) {
        return (WebView) ((FrameLayout) article.mSwipeView.getChildContainer().getChildAt(article.mPageControl.currentPage)).getChildAt(0);
    }

    static String page(ArticleActivity article) {
        return shadowOf(shownPage(article)).getLastLoadDataWithBaseURL().data;
    }
}
