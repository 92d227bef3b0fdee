/*
 * Drives the IssueList singleton directly: each case fills masterIssuesList with issues built
 * here, sets filterString or calls a filter method, and reads the dates left in
 * filteredIssuesList, newest first. Articles are the entries with an articleInfoID; the issue
 * filters pass over them and the article filters keep them. The last case goes through
 * Preferences, so the stored download records and the list are checked together.
 */
package com.valredor.nr.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.SimpleDateFormatGMT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueListTest {

    private final IssueList list = IssueList.getInstance();

    @Test
    public void recentShowsTheTwentyFourNewestIssuesAndPassesOverArticles() throws Exception {
        list.masterIssuesList = new ArrayList<>(Arrays.asList(issue("2025-07-30", "2507300")));
        // 31 entries: an article dated 30 July, then one issue for each day from 1 to 30.
        for (int day = 1; day <= 30; day++) {
            list.masterIssuesList.add(issue(String.format("2025-07-%02d", day), null));
        }
        list.filterString = "Recent Issues";
        list.filterByFilterCriteria();
        assertEquals(24, list.filteredIssuesList.size());
        assertEquals("2025-07-30", list.filteredIssuesList.get(0).dateString);
        // The 24 newest issues run from the 30th down to the 7th (30 - 7 + 1 = 24); had the
        // article been counted, the list would end on the 8th.
        assertEquals("2025-07-07", list.filteredIssuesList.get(23).dateString);
    }

    @Test
    public void downloadedShowsIssuesDownloadedOrOnTheirWayButNoArticles() throws Exception {
        Issue done = issue("2025-01-06", null), queued = issue("2025-01-13", null), started = issue("2025-01-20", null),
                partly = issue("2025-01-27", null), article = issue("2025-02-10", "2502100");
        // Any one of these marks is enough: downloaded, queued, a started status, or some bytes
        // already on disk. The 3 February issue has none of them, and the downloaded article is
        // left out.
        done.isDownloaded = article.isDownloaded = queued.isQueued = true;
        started.downloadStatus = Issue.DownloadStatus.IssueDownloadStatusStarted.getCode();
        partly.currentlyDownloadedSize = 300;
        list.masterIssuesList = new ArrayList<>(Arrays.asList(done, queued, issue("2025-02-03", null), article, started, partly));
        list.filterIssuesByAllDownloadedAndDownloading();
        assertEquals(Arrays.asList("2025-01-27", "2025-01-20", "2025-01-13", "2025-01-06"), shown());
    }

    @Test
    public void aYearHoldsItsFirstAndLastDayInGmtWhateverTheDeviceZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            // One zone lies behind GMT and one ahead, so a filter working in device time would
            // move the 31 December and 1 January issues into the wrong year.
            for (String device : new String[] {"America/Los_Angeles", "Pacific/Auckland"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(device));
                list.masterIssuesList = new ArrayList<>();
                for (String date : new String[] {"2024-12-31", "2025-01-01", "2025-12-31", "2026-01-01"}) {
                    list.masterIssuesList.add(issue(date, null));
                    // Each date gets an issue and an article, so indexes 2 and 5 are the 1 January
                    // 2025 issue and the 31 December 2025 article.
                    list.masterIssuesList.add(issue(date, date.replace("-", "")));
                }
                list.masterIssuesList.get(2).isDownloaded = list.masterIssuesList.get(5).isDownloaded = true;
                List<String> year2025 = Arrays.asList("2025-12-31", "2025-01-01");
                assertEquals(device, year2025, filtered("2025"));
                // Of those two downloads, only the issue counts for 2025.
                assertEquals(device, 1, list.getDownloadedForYear(2025));
                assertEquals(device, 0, list.getDownloadedForYear(2024));
                assertEquals(device, year2025, filtered("2025 Articles"));
                assertEquals(device, Arrays.asList("2026-01-01", "2025-12-31", "2025-01-01", "2024-12-31"), filtered("All Articles"));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theStoredDownloadsAreReadAsTheyAreNowAfterADownloadOrADelete() throws Exception {
        // Reads the stored downloads once before any change, so the later loads must see the state
        // as it changed after that read.
        Preferences.getInstance().getDownloadedOrInProgressIssues();
        Issue downloaded = issue("2025-03-10", null);
        downloaded.isDownloaded = true;
        Preferences.getInstance().createDownloadingIssueDict(downloaded);
        list.loadDownloadedOrInProgressIssues();
        assertTrue(list.getIssueByDateString("2025-03-10").isDownloaded);
        Preferences.getInstance().deleteIssue(downloaded);
        list.loadDownloadedOrInProgressIssues();
        // After the delete nothing is stored, and the master list is left empty as well.
        assertEquals(0, list.masterIssuesList.size());
    }

    private static Issue issue(String date, String articleInfoID) throws Exception {
        Issue issue = new Issue();
        issue.dateString = date;
        // Parsed in GMT, so issueDate is the start of that day in GMT, whatever the device zone.
        issue.issueDate = new SimpleDateFormatGMT("yyyy-MM-dd").parse(date);
        issue.isEbsco = articleInfoID != null;
        issue.articleInfoID = articleInfoID;
        return issue;
    }

    private List<String> filtered(String filter) {
        list.filterString = filter;
        list.filterByFilterCriteria();
        return shown();
    }

    private List<String> shown() {
        List<String> dates = new ArrayList<>();
        for (Issue issue : list.filteredIssuesList) {
            dates.add(issue.dateString);
        }
        return dates;
    }
}
