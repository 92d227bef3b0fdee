package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.view.EbscoItemView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EbscoArticleDetailsTest {

    @Test
    public void tappingAResultShowsTheArticleAndItsIssueWhenThatIsOnTheShelf() {
        ShelvesActivity shelf = TestSupport.launch().get();
        EbscoSearchActivity search = UserSteps.searchArchive(shelf, "");

        // The Last Debate, 2026-10-05: no shelf issue of that date, so one cover
        Issue lastDebate = EbscoList.getInstance().resultsList.get(0);
        IssueDetailsActivity one = UserSteps.openResult(search, 0);
        assertTrue(new File(lastDebate.getLocalCoverPathLargeEbscoSample()).length() > 0);
        assertTrue(new File(lastDebate.getActualMagazineLocalCoverPath()).length() > 0);
        assertEquals(Arrays.asList("October 05, 2026", "The Last Debate", "Download"), UserSteps.texts(one.findViewById(R.id.issue_details_layout)));

        // Conservatism at 250, 2026-05-18: the shelf's issue of that date is not downloaded, so both
        IssueDetailsActivity two = UserSteps.openResult(search, 1);
        assertEquals(Arrays.asList("May 18, 2026", "Conservatism at 250", "Download",
                "From the issue of the same date: contributors consider the future of the movement.",
                "May 18, 2026", "Conservatism at 250", "Full Issue", "A symposium on the future of conservatism."),
                UserSteps.texts(two.findViewById(R.id.issue_details_two_covers_layout)));

        // two more rows tapped before the first one's covers are in: each gets a spinner of its
        // own, which goes when its covers are in, and each opens its article
        ListView results = search.findViewById(R.id.ebscoListView);
        View[] spinners = new View[2];
        for (int i = 0; i < 2; i++) {
            EbscoItemView row = (EbscoItemView) results.getAdapter().getView(2 + i, null, results);
            results.performItemClick(row, 2 + i, 2 + i);
            spinners[i] = search.spinnerView;
            assertEquals(row.layoutLeftSide, spinners[i].getParent());
        }
        for (int i = 0; i < 2; i++) {
            assertEquals(EbscoList.getInstance().resultsList.get(2 + i).articleInfoID,
                    UserSteps.nextIntent(search).getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID));
            assertNull(spinners[i].getParent());
        }
    }
}
