/*
 * Logs one issue download and one article download for each of three kinds of user and checks the
 * analytics events that the tracker writes to the log. Each download gives two events, one naming
 * the issue or article and one naming the user's kind. The six downloads therefore give twelve
 * entries, in order.
 */
package com.valredor.nr.util;

import static org.junit.Assert.assertEquals;

import com.valredor.nr.biz.Issue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsLoggerTest {

    @Test
    public void aDownloadIsCountedByIssueAndByTheKindOfUser() {
        Issue issue = new Issue();
        issue.issueDate = Utilities.parseDate("yyyy-MM-dd", "2026-03-16");
        Issue article = new Issue();
        // An article from 1957 lies outside both subscription ranges below, so it is labelled
        // Explicit Purchase for each user.
        article.isEbsco = true;
        article.issueDate = Utilities.parseDate("yyyy-MM-dd", "1957-03-02");
        article.coverTitle = "The Coming Crisis in the Schools";
        article.coverAuthor = "Helen Park";
        AnalyticsLogger logger = AnalyticsLogger.getInstance();
        Preferences preferences = Preferences.getInstance();

        // not logged in: bought
        logger.logIssueOrArticleDownloaded(issue);
        logger.logIssueOrArticleDownloaded(article);
        // a digital subscriber: the issue within the subscription, the article bought outside it
        preferences.setUserAsLoggedIn("jsmith");
        preferences.setUserAsLoggedInEarliestDate(Utilities.parseDate("yyyy-MM-dd", "2025-06-01"), Utilities.parseDate("yyyy-MM-dd", "2026-06-30"));
        // 2026-03-16 falls inside 2025-06-01 to 2026-06-30, so the issue is labelled with the
        // subscriber kind alone.
        logger.logIssueOrArticleDownloaded(issue);
        logger.logIssueOrArticleDownloaded(article);
        // a subscriber through the store, the same way
        preferences.setUserAsLoggedIn("iTunesUser");
        preferences.setUserAsLoggedInEarliestDate(Utilities.parseDate("yyyy-MM-dd", "2026-01-01"), Utilities.parseDate("yyyy-MM-dd", "2026-12-31"));
        logger.logIssueOrArticleDownloaded(issue);
        logger.logIssueOrArticleDownloaded(article);

        // Only the download events contain " Download by ", so the other events the tracker logs
        // are left out.
        List<String> byUser = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(l -> l.msg)
                .filter(m -> m.contains(" Download by ")).collect(Collectors.toList());
        assertEquals(Arrays.asList(
                "Android Events|Issue Download by Issue|2026-03-16|-1",
                "Android Events|Issue Download by User|Explicit Purchase|-1",
                "Android Events|Ebsco Download by Issue|1957-03-02, The Coming Crisis in the Schools by Helen Park|-1",
                "Android Events|Ebsco Download by User|Explicit Purchase|-1"), byUser.subList(0, 4));
        // The odd indexes 5, 7, 9 and 11 are the by-user events of the logged-in downloads: the
        // issue lies in both ranges, and the article in neither.
        assertEquals(Arrays.asList("NRD", "NRD: Explicit Purchase", "iTunes Subscriber", "iTunes Subscriber: Explicit Purchase"),
                Arrays.asList(byUser.get(5).split("\\|")[2], byUser.get(7).split("\\|")[2], byUser.get(9).split("\\|")[2], byUser.get(11).split("\\|")[2]));
    }
}
