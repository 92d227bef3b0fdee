/*
 * Checks reading the newest downloaded issue: page turns by button and by horizontal drag, the top
 * bar scrolling a page back to its top, and the read event logged after two seconds on a page. It
 * also checks that the page reached comes back after a simulated restart. The counter shows the
 * current page over the total, here 4.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.counter;
import static com.valredor.nr.activities.UserSteps.finger;
import static com.valredor.nr.activities.UserSteps.letTimePass;
import static com.valredor.nr.activities.UserSteps.page;
import static com.valredor.nr.activities.UserSteps.readNewestIssue;
import static com.valredor.nr.activities.UserSteps.shownPage;
import static com.valredor.nr.activities.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.IssueDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        // A drag from x 300 to x 100 moves left by 200 and turns to the next page, like the right
        // button, so 1 / 4 becomes 2 / 4.
        finger(article.mSwipeView, 300, 100, 100, 100);
        assertEquals("2 / 4", counter(article));
        assertTrue(page(article).contains("<h1>The Best Books of 2026</h1>"));

        // touching the top bar scrolls the page to its top
        WebView shown = shownPage(article);
        // A drag from y 300 to y 100 is vertical, so the page does not turn. Instead the shown
        // WebView scrolls by 200, which the top bar tap then resets to 0.
        finger(article.mSwipeView, 100, 300, 100, 100);
        assertEquals(200, shown.getScrollY());
        tap(article.findViewById(R.id.topnav_control));
        assertEquals(0, shown.getScrollY());

        // Two seconds on page 2 logs the Article Read event. Its label joins the issue date, the
        // title with its author, and -1.
        letTimePass(2000);
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(
                log -> log.msg.equals("Android Events|Article Read|2026-12-08: The Best Books of 2026 by Anya Roth|-1")));

        // a restart: the memory is gone, what the app stored stays
        TestSupport.newProcess();
        ShelvesActivity relaunched = TestSupport.launch().get();
        // The wait ends once GetXMLFromWebTask has logged twice. The reader then opens on 2 / 4,
        // the page read before the restart.
        TestSupport.waitUntil("the list refreshed from the web", () -> ShadowLog.getLogsForTag("GetXMLFromWebTask").size() == 2);
        assertEquals("2 / 4", counter(readNewestIssue(relaunched)));
    }

}
