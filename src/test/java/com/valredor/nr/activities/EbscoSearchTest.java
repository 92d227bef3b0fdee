/*
 * Drives the archive search screen from the Search key. It checks the default date labels and the
 * month-year picker for both ends. It then runs keyword searches that page through results, a
 * title search with no hits, one whose only hit is restricted, and a search with no network. The
 * start is moved to March 1957 and the end is left on next month, and these bounds hold for every
 * later search. Each search step waits on the list adapter, its count or the label text before
 * asserting.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EbscoSearchTest {

    @Test
    public void searchPagesThroughTheArchiveAndSaysWhenNothingIsFound() {
        ShelvesActivity shelf = TestSupport.launch().get();
        shelf.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        EbscoSearchActivity search = UserSteps.next(shelf, EbscoSearchActivity.class);
        TextView label = search.findViewById(R.id.ebscoLabel);
        Button from = search.findViewById(R.id.btnStartdate);
        assertEquals("From: Jan 1955", from.getText().toString());
        // The expected end label is the month after today, formatted MMM yyyy as the button shows
        // it.
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.set(Calendar.DAY_OF_MONTH, 1);
        nextMonth.add(Calendar.MONTH, 1);
        assertEquals("To: " + new SimpleDateFormat("MMM yyyy").format(nextMonth.getTime()),
                ((Button) search.findViewById(R.id.btnEnddate)).getText().toString());

        // the picker opens at the label's month and gives back month and year only
        from.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 0 is January and the 2 set below is March. The day 20
        // is dropped, giving From: Mar 1957.
        assertEquals(Arrays.asList(1955, 0), Arrays.asList(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth()));
        picker.updateDate(1957, 2, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil("the new start", () -> from.getText().toString().equals("From: Mar 1957"));

        // the reused picker, prepared on each show as a device does, opens "To" on the last day of
        // the label's month, and OK without a change keeps the label
        Button to = search.findViewById(R.id.btnEnddate);
        // the default label is picked last and stays for the searches below
        int[][] months = {{2026, 10}, {2026, 1}, {nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH)}};
        // Each month is set and confirmed, then the picker is opened again and checked for the
        // last day of that month. With months counted from 0, {2026, 10} is November 2026 with 30
        // days and {2026, 1} is February 2026 with 28.
        for (int[] month : months) {
            to.performClick();
            search.onPrepareDialog(EbscoSearchActivity.DATE_DIALOG_ID, picker, null);
            picker.updateDate(month[0], month[1], 1);
            UserSteps.ok(picker);
            String chosen = to.getText().toString();
            to.performClick();
            search.onPrepareDialog(EbscoSearchActivity.DATE_DIALOG_ID, picker, null);
            // getActualMaximum gives the expected last day, e.g. 30 for November 2026.
            assertEquals(Arrays.asList(month[0], month[1],
                    new GregorianCalendar(month[0], month[1], 1).getActualMaximum(Calendar.DAY_OF_MONTH)), Arrays.asList(
                    picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth()));
            UserSteps.ok(picker);
            assertEquals(chosen, to.getText().toString());
        }

        search.txtKeyword.setText("the");
        search.findViewById(R.id.btnSearch).performClick();
        ListView list = search.findViewById(R.id.ebscoListView);
        TestSupport.waitUntil("the first page", () -> list.getAdapter() != null);
        // 21 hits, 2 of them without a PDF, then the row that loads more
        assertEquals(20, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Oct 05, 2026", "Oct 05, 2026 : Grant Ellis", "The Last Debate",
                "Notes on the final debate before the midterm elections."), texts(list.getAdapter().getView(0, null, list)));
        View loadMore = list.getAdapter().getView(19, null, list);
        assertEquals(Arrays.asList("Load More"), texts(loadMore));
        list.performItemClick(loadMore, 19, 19);
        // the last 8 hits from March 1957 on, 2 of them without a PDF, and nothing more to load
        TestSupport.waitUntil("the second page", () -> list.getAdapter().getCount() == 25);
        assertEquals("Mar 02, 1957 : Helen Park", texts(list.getAdapter().getView(24, null, list)).get(1));
        // the search of the second page, worded as the code words it
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().anyMatch(l -> l.msg.startsWith(
                "Android Events|Ebsco Search|Keyword: the and  (DT 195") && l.msg.contains(")page 22 (")));

        // Enter in a field searches too
        search.txtKeyword.setText("");
        search.txtTitle.setText("zeppelin");
        search.txtTitle.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // With no hits the list is hidden and the label says so.
        TestSupport.waitUntil("no results", () -> label.getText().toString().equals("No results found."));
        assertEquals(View.GONE, list.getVisibility());
        // the only hit has no PDF
        search.txtTitle.setText("cuba");
        search.findViewById(R.id.btnSearch).performClick();
        // A search whose hits all lack a PDF gets a different label from one with no hits at all.
        TestSupport.waitUntil("the restricted hit", () -> label.getText().toString().equals("No results found. Restricted by copyright or arrangement."));

        // Clearing the active network makes the search button answer with a dialog straight away,
        // so no wait is needed.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search.findViewById(R.id.btnSearch).performClick();
        assertEquals("Network connectivity is required to search archives.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

}
