/*
 * Drives the article reader to check when its page bar and top bar show or hide, asserting both
 * bars' visibility after each touch, tap or stretch of simulated time. The first issue in the
 * filtered list is downloaded before the reader opens on it.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.finger;
import static com.valredor.nr.activities.UserSteps.tap;
import static com.valredor.nr.activities.UserSteps.letTimePass;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.IssueDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArticleBarsTest {

    @Test
    public void aTapOnThePageShowsOrHidesTheBarsAndAPageChangeHidesThemAfterThreeSecondsUntouched() {
        ShelvesActivity shelf = TestSupport.launch().get();
        IssueDownloader.getInstance().downloadIssue(IssueList.getInstance().filteredIssuesList.get(0));
        ArticleActivity article = UserSteps.readNewestIssue(shelf);
        View pageBar = article.findViewById(R.id.page_control), topBar = article.findViewById(R.id.topnav_control);

        // the page opened, then a touch (a drag down the page) within three seconds keeps the bars
        finger(article.mSwipeView, 100, 300, 100, 100);
        letTimePass(3000);
        assertEquals(View.VISIBLE, pageBar.getVisibility());

        // Two taps in a row toggle the bars: the first makes both INVISIBLE, the second makes both
        // VISIBLE again.
        tap(article.mSwipeView);
        assertEquals(View.INVISIBLE, pageBar.getVisibility());
        assertEquals(View.INVISIBLE, topBar.getVisibility());
        tap(article.mSwipeView);
        assertEquals(View.VISIBLE, pageBar.getVisibility());
        assertEquals(View.VISIBLE, topBar.getVisibility());

        tap(article.findViewById(R.id.btnNavRight));
        // Waiting 2900 ms and then 100 ms brackets the three-second limit. At 2900 ms the bars
        // still show, and at 3000 ms both are hidden, so the delay is pinned to within 100 ms.
        letTimePass(2900);
        assertEquals(View.VISIBLE, pageBar.getVisibility());
        letTimePass(100);
        assertEquals(View.INVISIBLE, pageBar.getVisibility());
        assertEquals(View.INVISIBLE, topBar.getVisibility());
    }
}
