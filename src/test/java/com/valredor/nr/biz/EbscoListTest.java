package com.valredor.nr.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class EbscoListTest {

    @Test
    public void theQueryJoinsTheFilledFieldsAndRunsToTheEndOfTheLastMonth() throws Exception {
        // the search screen reads its month labels in the device's zone, the query is written in
        // GMT: one zone for both keeps the days the same on any machine
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        StandInServer.start();
        SimpleDateFormat month = new SimpleDateFormat("MMM yyyy");

        assertEquals(Arrays.asList("5704117"), search("schools", "Helen Park", "crisis", month.parse("Jan 1955"), month.parse("Mar 1957")));
        assertEquals("Author: Helen Park and Title: crisis and Keyword: schools and  (DT 19550101-19570401)page 1", lastSearch());
        // the end month counts whole, so the article of 2 March 1957 is out with February
        assertEquals(Arrays.asList(), search("", "", "crisis", month.parse("Jan 1955"), month.parse("Feb 1957")));
        assertEquals("Title: crisis and  (DT 19550101-19570301)page 1", lastSearch());
        // no field: the dates alone; of three hits one has no PDF
        assertEquals(Arrays.asList("6406299", "6008230"), search("", "", "", month.parse("Jan 1960"), month.parse("Dec 1964")));
        assertEquals(" (DT 19600101-19650101)page 1", lastSearch());
        assertTrue(EbscoList.getInstance().previousSearchYieldedCopywritedItems);
    }

    /** A new search, as the search screen starts it. */
    private static List<String> search(String keyword, String author, String title, Date start, Date end) {
        EbscoList list = EbscoList.getInstance();
        list.resultsList.clear();
        list.resultsListCountIncludingNonPDFItems = 0;
        list.searchAndParse(keyword, author, title, start, end);
        List<String> ids = new ArrayList<>();
        for (Issue found : list.resultsList) {
            ids.add(found.articleInfoID);
        }
        return ids;
    }

    /** The label of the last search reported to analytics, without the device. */
    private static String lastSearch() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleAnalyticsTracker");
        String[] event = logs.get(logs.size() - 1).msg.split("\\|");
        assertEquals("Ebsco Search", event[1]);
        return event[2].replace(" (" + Build.MANUFACTURER + Build.PRODUCT + Build.MODEL + ")", "");
    }
}
