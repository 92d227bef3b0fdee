package com.valredor.nr;

import android.widget.TextView;

import com.valredor.nr.activities.ShelvesActivity;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric against the stand-in server (the application, then
 * the launcher activity with ACTION_MAIN) and prints what the shelf shows. Not part of the test
 * run: mvn -q test -Dtest=LaunchShelf
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchShelf {

    @Test
    public void start() {
        ShelvesActivity shelf = TestSupport.launch().get();
        System.out.println(((TextView) shelf.findViewById(R.id.filterLabel)).getText());
        for (Issue issue : IssueList.getInstance().filteredIssuesList) {
            System.out.println("  " + Utilities.getInstance().dateFormatMMMMd.format(issue.issueDate)
                    + (issue.isLatestIssue ? "  [latest]" : "") + (issue.isDownloaded ? "  [read]" : ""));
        }
    }
}
