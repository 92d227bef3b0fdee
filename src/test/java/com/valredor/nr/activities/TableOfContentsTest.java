/*
 * Checks the newest issue's table of contents and the jump from one of its rows. The issue is
 * downloaded, the third article's author tag is removed from its saved HTML, and the issue is
 * opened at its first page. Both the menu key and the contents button must start TOCActivity. The
 * test builds TOCActivity from the button's intent, checks row titles and authors, clicks the
 * third row and hands the result back to the article, which must then show page 3 of 4.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.counter;
import static com.valredor.nr.activities.UserSteps.page;
import static com.valredor.nr.activities.UserSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.DataHelper;
import com.valredor.nr.util.IssueDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableOfContentsTest {

    @Test
    public void theContentsButtonListsTheArticlesAndARowGoesBackToItsPage() {
        ShelvesActivity shelf = TestSupport.launch().get();
        Issue newest = IssueList.getInstance().filteredIssuesList.get(0);
        // The download comes first so the HTML file exists to edit before it is read.
        IssueDownloader.getInstance().downloadIssue(newest);
        // the third article comes without an author
        String file = DataHelper.getStringFromLocalFile(newest.getHTMLFilePath());
        // Without the tag, the third row must show an empty author line.
        DataHelper.saveStringToLocalFile(file.replace("<author>Olaf Berg</author>", ""), newest.getHTMLFilePath());
        ArticleActivity article = UserSteps.readNewestIssue(shelf);
        article.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        // Taking this start off the queue lets the next lookup see the one from the contents
        // button.
        assertEquals(TOCActivity.class.getName(), shadowOf(article).getNextStartedActivityForResult().intent.getComponent().getClassName());
        tap(article.findViewById(R.id.btnTOC));
        Intent contents = shadowOf(article).getNextStartedActivityForResult().intent;
        TOCActivity toc = Robolectric.buildActivity(TOCActivity.class, contents).setup().get();
        ListView rows = (ListView) toc.findViewById(R.id.tocListView);
        // Rows only exist as children once the list has laid them out, which getChildAt needs.
        shadowOf(rows).populateItems();
        assertEquals("1. Looking Ahead to 2027", text(rows, 0, R.id.tocEntryTitle));
        assertEquals("By: Hugo Brandt", text(rows, 0, R.id.tocEntryAuthor));
        assertEquals("", text(rows, 2, R.id.tocEntryAuthor));
        assertEquals("4. A Holiday Symposium", text(rows, 3, R.id.tocEntryTitle));
        // The fourth row's author is shown as is, without the "By: " prefix the first row has.
        assertEquals("a symposium of our editors", text(rows, 3, R.id.tocEntryAuthor));

        // Position 2 is the third row, the article whose page holds "Winter Solstice".
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        assertTrue(toc.isFinishing());
        // The article only jumps when it gets TOC's result, given here with the intent that
        // started TOC.
        shadowOf(article).receiveResult(contents, Activity.RESULT_OK, shadowOf(toc).getResultIntent());
        // The counter counts from 1, so the third row gives "3 / 4".
        assertEquals("3 / 4", counter(article));
        assertTrue(page(article).contains("<h1>Winter Solstice</h1>"));
        // the jump keeps one page in each frame
        assertEquals(1, ((FrameLayout) article.mSwipeView.getChildContainer().getChildAt(1)).getChildCount());
    }

    /**
     * Reads a text view inside one laid-out row of the list.
     */
    private static String text(ListView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }
}
