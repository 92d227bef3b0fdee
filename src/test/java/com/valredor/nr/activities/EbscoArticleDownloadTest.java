/*
 * Follows one archive article, ID 2605180 from 2026-05-18, from a search through its download and
 * reading to the download of its whole issue. Each step builds the next activity from the intent
 * the previous one started. The chain runs: details, reopened details, reader, then two fresh
 * details screens built from one intent carrying the article ID.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.view.EbscoItemView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EbscoArticleDownloadTest {

    @Test
    public void aCoveredArticleIsDownloadedAndReadAndOnceItsIssueIsDownloadedReadOpensThat() {
        ShelvesActivity shelf = TestSupport.launch().get();
        EbscoSearchActivity search = UserSteps.searchArchive(shelf, "conservatism");
        ListView list = search.findViewById(R.id.ebscoListView);
        // The login comes before the result is opened, so the details screen is built with the
        // subscription in place.
        UserSteps.logIn("mlopez", "longhaul27"); // a subscription that covers the article's date
        IssueDetailsActivity details = UserSteps.openResult(search, 0);

        details.btnPrimary.performClick();
        // Robolectric does not start the next activity on its own, so each step builds it from the
        // captured intent and sets it up.
        IssueDetailsActivity reopened = Robolectric.buildActivity(IssueDetailsActivity.class, UserSteps.nextIntent(details)).setup().get();
        assertEquals("Read", reopened.btnPrimary.getText().toString());
        Issue article = IssueList.getInstance().getEbscoIssueByArticleID("2605180");
        assertTrue(article.isDownloaded);
        assertEquals(3, article.numberOfPages.intValue());
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.equals(
                "Android Events|Ebsco Download by Issue|2026-05-18, Conservatism at 250 by a symposium of eight contributors|-1")));
        // A fresh getView rebuilds row 0 from current state. The second child of its left side is
        // now visible because the article is downloaded.
        assertEquals(View.VISIBLE, ((EbscoItemView) list.getAdapter().getView(0, null, list)).layoutLeftSide.getChildAt(1).getVisibility());

        reopened.btnPrimary.performClick();
        ArticleActivity reader = Robolectric.buildActivity(ArticleActivity.class, UserSteps.nextIntent(reopened)).setup().get();
        // 200 ms of looper time passes before the page count and the loaded URLs are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, reader.mSwipeView.getPageCount());
        // Only pages 0 and 1 are checked. The WebView at index i loads the PDF image file of page
        // i + 1, so index 0 shows page 1.
        for (int page = 0; page < 2; page++) {
            WebView image = (WebView) ((FrameLayout) reader.mSwipeView.getChildContainer().getChildAt(page)).getChildAt(0);
            assertEquals("file://" + article.getPDFImageFilePath(page + 1), shadowOf(image).getLastLoadedUrl());
        }
        // the Menu key opens no contents for an archive article
        reader.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNull(shadowOf(reader).getNextStartedActivityForResult());

        // the full issue, covered too, downloaded from the article's details
        Intent articleDetails = new Intent(search, IssueDetailsActivity.class).putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, "2605180");
        IssueDetailsActivity third = Robolectric.buildActivity(IssueDetailsActivity.class, articleDetails).setup().get();
        // The secondary button downloads the full issue. The intent it starts is taken off the
        // queue and dropped.
        third.btnSecondary.performClick();
        UserSteps.nextIntent(third);
        IssueDetailsActivity fourth = Robolectric.buildActivity(IssueDetailsActivity.class, articleDetails).setup().get();
        // The fourth screen, built from the same article intent, now reads Read. Its intent
        // carries the issue date and the article title.
        assertEquals("Read", fourth.btnPrimary.getText().toString());
        fourth.btnPrimary.performClick();
        Intent read = UserSteps.nextIntent(fourth);
        assertEquals("2026-05-18", read.getStringExtra(NRConstants.EXTRA_DATE_STRING));
        assertEquals("Conservatism at 250", read.getStringExtra(NRConstants.EXTRA_ARTICLE_TITLE));
    }
}
