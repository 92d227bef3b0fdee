package com.valredor.nr.activities;

import android.content.Intent;
import android.widget.GridView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.NRConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RelaunchTest {

    @Test
    public void secondLaunchShowsTheSavedListAtOnceThenRefreshesItFromTheWeb() throws Exception {
        TestSupport.launch().pause().stop().destroy();
        File saved = new File(NRConstants.DATA_PATH + "Issues.xml");
        // The whole text is kept in full so its length can later tell when the web list has been
        // written back.
        String full = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // keep the first three issues only, as if the list had been saved before newer issues came out
        String three = full.substring(0, nthIndexOf(full, "</issue>", 3) + "</issue>".length()) + "</issues>";
        // Worked example: with n = 3 the cut keeps everything through the end of the third closing
        // issue tag, then closes the root again, so the file still parses.
        Files.write(saved.toPath(), three.getBytes(StandardCharsets.UTF_8));
        TestSupport.newProcess();

        // with the web out of reach the shelf comes from the saved list alone
        StandInServer.stop();
        ActivityController<ShelvesActivity> offline = Robolectric.buildActivity(ShelvesActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Three children means the grid holds only the cut list, since nothing could come from the
        // web.
        TestSupport.waitUntil("the saved list", () -> ((GridView) offline.get().findViewById(R.id.grid_shelves)).getChildCount() == 3);
        offline.pause().stop().destroy();
        TestSupport.newProcess();

        TestSupport.launch();
        // Both conditions are needed: the file length shows the saved copy was rewritten, and the
        // count of 30 shows the in-memory list was refreshed as well.
        TestSupport.waitUntil("the refreshed list", () -> saved.length() == full.length()
                && IssueList.getInstance().masterIssuesList.size() == 30);
    }

    /**
     * Each round searches from one past the previous match, so for n = 3 it returns where the
     * third occurrence starts.
     */
    private static int nthIndexOf(String text, String part, int n) {
        int index = -1;
        for (int i = 0; i < n; i++) {
            index = text.indexOf(part, index + 1);
        }
        return index;
    }
}
