/*
 * Opens MonthYearDateSlider in a bare activity and presses its four step buttons, checking the
 * title after each press. It then checks that Cancel hands nothing on and that OK hands the chosen
 * month and year to the listener, which records every date it gets.
 */
package com.valredor.nr.slider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valredor.nr.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MonthYearDateSliderTest {

    @Test
    public void monthAndYearButtonsMoveTheTitleAndOkHandsTheChoiceOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Calendar> set = new ArrayList<>();
        // Starts on 31 January 2027, a day that February lacks.
        MonthYearDateSlider slider = new MonthYearDateSlider(activity, (view, date) -> set.add(date), new GregorianCalendar(2027, Calendar.JANUARY, 31));
        slider.show();
        TextView title = (TextView) slider.findViewById(R.id.dateSliderTitleText);
        ViewGroup buttons = (ViewGroup) slider.findViewById(R.id.dateSliderContainer);
        assertEquals("Expiration: January 2027", title.getText().toString());
        String[] after = {"Expiration: December 2026", "Expiration: January 2027", "Expiration: January 2026", "Expiration: January 2027"};
        // Children 0 to 3 of the container step the month down, the month up, the year down and
        // the year up; each pair undoes itself.
        for (int i = 0; i < 4; i++) { // month -, month +, year -, year +
            buttons.getChildAt(i).performClick();
            assertEquals(after[i], title.getText().toString());
        }
        buttons.getChildAt(1).performClick();
        // Month up, then year up, gives February 2027 and then February 2028; from the 31st, the
        // month stays February rather than running into March.
        buttons.getChildAt(3).performClick();
        slider.findViewById(R.id.dateSliderCancelButton).performClick();
        assertTrue(set.isEmpty());
        // Shown again after Cancel, the slider still holds February 2028.
        slider.show();
        slider.findViewById(R.id.dateSliderOkButton).performClick();
        // Calendar months count from 0, so the expected text is 1/2028.
        assertEquals(Calendar.FEBRUARY + "/2028", set.get(0).get(Calendar.MONTH) + "/" + set.get(0).get(Calendar.YEAR));
        assertEquals("Expiration: February 2028", title.getText().toString());
    }
}
