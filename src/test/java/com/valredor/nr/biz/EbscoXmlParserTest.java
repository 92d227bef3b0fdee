/*
 * Writes small search-result XML files into the app's files directory and checks what
 * EbscoXmlParser.parse makes of them: which records become Issue articles, how their fields are
 * cleaned, and which counters and flags are left on the parser. Each case builds a fresh parser on
 * a new file, and the running record count is carried over by hand, as a following page would
 * carry it.
 */
package com.valredor.nr.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valredor.nr.util.Utilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EbscoXmlParserTest {

    @Test
    public void recordsWithAPdfBecomeArticlesAndOnlyAFullPageMeansMore() throws Exception {
        // Of the two records only the first has a pdfLink, so only it comes back as an article.
        EbscoXmlParser parser = new EbscoXmlParser(write(
                rec("5512001", "11/19/1955", "Our Mission.", "The &lt;i&gt;founding&lt;/i&gt; editor.", true)
                + rec("6211045", "11/17/1962", "Cuba and the Missiles.", "The crisis.", false)));
        List<Issue> found = parser.parse();
        assertEquals(1, found.size());
        Issue article = found.get(0);
        assertEquals("1955-11-19", article.dateString);
        assertEquals(Utilities.parseDate("yyyy-MM-dd", "1955-11-19"), article.issueDate);
        // The title loses its trailing full stop, and the escaped i tags are stripped from the
        // abstract rather than kept as text.
        assertEquals("Our Mission", article.coverTitle);
        assertEquals("The founding editor.", article.issueDescription);
        assertEquals(2, parser.resultsListCountIncludingNonPDFItems);
        assertTrue(parser.previousSearchYieldedCopywritedItems);
        assertFalse(parser.previousSearchYieldedYetMoreResults);

        // a full page of 21 records means more; the 9 records of the page after it do not
        parser = new EbscoXmlParser(write(records(21)));
        // Hits reads 30 in every file, so the more flag follows the 21 records on the page and not
        // that total.
        assertEquals(21, parser.parse().size());
        assertTrue(parser.previousSearchYieldedYetMoreResults);
        parser = new EbscoXmlParser(write(records(9)));
        // As if a first page of 21 had been read already: this page adds its 9 records, 21 + 9 =
        // 30.
        parser.resultsListCountIncludingNonPDFItems = 21;
        assertEquals(9, parser.parse().size());
        assertEquals(30, parser.resultsListCountIncludingNonPDFItems);
        assertFalse(parser.previousSearchYieldedYetMoreResults);

        // an undated record is left out, not the page; a record takes no author or abstract
        // from the one before it
        parser = new EbscoXmlParser(write(rec("5601001", null, "Undated", "", true)
                + rec("5601002", "01/07/1956", "Dated", "An abstract.", true)
                + rec("5601003", "01/14/1956", "Unsigned", null, true).replace("<aug><au>Walter Crane</au></aug>", "")));
        // The undated record is still counted, making 3, but it gives no article, and the two
        // dated ones still come through.
        found = parser.parse();
        assertEquals(2, found.size());
        assertEquals("Walter Crane", found.get(0).coverAuthor);
        // The third record has neither author nor abstract, and both come back null instead of
        // Walter Crane and the earlier abstract.
        assertEquals(Arrays.asList("5601003", "1956-01-14", null, null), Arrays.asList(found.get(1).articleInfoID,
                found.get(1).dateString, found.get(1).coverAuthor, found.get(1).issueDescription));
        assertEquals(3, parser.resultsListCountIncludingNonPDFItems);
        assertFalse(parser.previousSearchYieldedCopywritedItems);
    }

    private static String records(int count) {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < count; i++) {
            records.append(rec("80011" + i, "01/15/1980", "Item " + i, "", true));
        }
        return records.toString();
    }

    /**
     * A null date or abstract leaves out that whole element, and pdf false leaves out the pdfLink.
     */
    private static String rec(String id, String date, String title, String abstractText, boolean pdf) {
        return "<rec>" + (pdf ? "<pdfLink>http://content.ebscohost.com/pdf/" + id + ".pdf?T=P&amp;K=" + id + "</pdfLink>" : "")
                + "<header><controlInfo><pubinfo>" + (date == null ? "" : "<dt>" + date + "</dt>") + "</pubinfo><artinfo><ui>" + id + "</ui><tig><atl>" + title
                + "</atl></tig><aug><au>Walter Crane</au></aug>" + (abstractText == null ? "" : "<ab>" + abstractText + "</ab>") + "</artinfo></controlInfo></header></rec>\n";
    }

    private static String write(String records) throws Exception {
        File file = File.createTempFile("EbscoResult", ".xml", RuntimeEnvironment.getApplication().getFilesDir());
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<searchResponse xmlns=\"http://epnet.com/webservices/"
                + "SearchService/Response/2007/07/\"><Hits>30</Hits><SearchResults><records>\n" + records
                + "</records></SearchResults></searchResponse>\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }
}
