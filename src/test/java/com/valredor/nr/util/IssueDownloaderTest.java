/*
 * Runs IssueDownloader.downloadIssue against a local server and checks the downloadSuccessful
 * flag, the files under the issue directory and the download record in Preferences. The first case
 * finishes a download whose articles file is already saved. The second shows two ways a download
 * ends as failed.
 */
package com.valredor.nr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valredor.nr.biz.Issue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloaderTest {

    @Test
    public void articleImagesAreSavedAndLinkedLocallyWhileOtherAndMissingLinksStay() {
        StandInServer.start();
        Issue issue = new Issue();
        issue.dateString = "2026-12-08";
        issue.issueDate = Utilities.parseDate("yyyy-MM-dd", issue.dateString);
        // an earlier run saved the articles file and stopped before the images
        new File(issue.getIssueDirectory() + "htmlImages").mkdirs();
        Preferences.getInstance().createDownloadingIssueDict(issue);
        String image = "http://media.publisher.example/nrd/images/20261208/1.png";
        String missing = "http://media.publisher.example/nrd/images/20261208/99.png";
        String page = "http://www.publisher.example/about.html";
        DataHelper.saveStringToLocalFile("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><issue><articles><article><page>1</page>"
                + "<title>T</title><author>A</author><html><![CDATA[<p><img src=\"" + image + "\"/><img src=\"" + missing
                + "\"/> <a href=\"" + page + "\">About</a></p>]]></html></article></articles></issue>", issue.getHTMLFilePath());

        IssueDownloader.getInstance().downloadIssue(issue);
        String local = issue.getIssueDirectory() + "htmlImages/httpzzzmedia.publisher.exampleznrdzimagesz20261208z1.png";
        assertTrue(new File(local).length() > 0);
        // Only the image that was fetched is relinked; the image the server lacks and the a
        // element's link keep their web URLs.
        assertTrue(DataHelper.getStringFromLocalFile(issue.getHTMLFilePath()).contains(
                "<p><img src=\"" + local + "\"/><img src=\"" + missing + "\"/> <a href=\"" + page + "\">About</a></p>"));
        assertTrue(IssueDownloader.getInstance().downloadSuccessful);
        // The stored record marks the issue as downloaded with "1".
        assertEquals("1", Preferences.getInstance().getDownloadedIssueMap(issue).get("isDownloaded"));
    }

    @Test
    public void anUnknownSizeOrAnArticlesFileCutShortEndsTheDownloadAsFailed() {
        StandInServer.start();
        Issue unknown = new Issue();
        unknown.dateString = "1999-01-04";
        unknown.issueDate = Utilities.parseDate("yyyy-MM-dd", unknown.dateString);
        // The size request for this issue gets no size back, and that alone fails the download.
        unknown.metadataUrl = "http://www.publisher.example/nrd/image_size.php?issue=19990104";
        IssueDownloader.getInstance().downloadIssue(unknown);
        assertFalse(IssueDownloader.getInstance().downloadSuccessful);

        Issue issue = new Issue();
        issue.dateString = "2026-11-23";
        issue.issueDate = Utilities.parseDate("yyyy-MM-dd", issue.dateString);
        new File(issue.getIssueDirectory() + "htmlImages").mkdirs();
        Preferences.getInstance().createDownloadingIssueDict(issue);
        // The articles file stops inside the first article, so it can't be read to the end.
        DataHelper.saveStringToLocalFile("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><issue><articles><article><page>1</page>",
                issue.getHTMLFilePath());
        IssueDownloader.getInstance().downloadIssue(issue);
        assertFalse(IssueDownloader.getInstance().downloadSuccessful);
        // A failed download leaves the issue not downloaded.
        assertFalse(issue.isDownloaded);
    }
}
