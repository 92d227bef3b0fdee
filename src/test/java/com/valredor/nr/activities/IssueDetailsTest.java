/*
 * Taps the first shelf cover without and then with a network and checks the shelf's spinner and
 * the details that open. It then rebuilds the details screen in landscape. The online NetworkInfo
 * is saved before it is cleared so it can be restored. The shelf's spinnerView moves into the
 * tapped cell while the cover loads and is detached once the details open.
 */
package com.valredor.nr.activities;

import static com.valredor.nr.activities.UserSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IssueDetailsTest {

    @Test
    public void aCoverNotSavedNeedsTheNetworkThenSpinsWhileItLoadsAndTheDetailsShowCoverDateTitleAndDownload() {
        ShelvesActivity shelf = TestSupport.launch().get();
        View item = ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildAt(0);
        ConnectivityManager network = (ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        UserSteps.tap(item.findViewById(R.id.imgCvr));
        assertEquals("Network connectivity is required to download issue.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a network the tap shows only the alert, and the spinner is not attached.
        assertNull(shelf.spinnerView.getParent());

        shadowOf(network).setActiveNetworkInfo(online);
        UserSteps.tap(item.findViewById(R.id.imgCvr));
        // While the cover loads, the spinner is attached to the tapped cell itself, the grid's
        // first child.
        assertSame(item, shelf.spinnerView.getParent());
        IssueDetailsActivity details = UserSteps.next(shelf, IssueDetailsActivity.class);
        assertNull(shelf.spinnerView.getParent());
        // An intrinsic width of 300 shows that a cover image was set in the first cover view.
        assertEquals(300, ((ImageView) details.findViewById(R.id.detailsCoverView1)).getDrawable().getIntrinsicWidth());
        assertEquals("December 08, 2026", text(details, R.id.label_details_issuedate));
        assertEquals("Looking Ahead to 2027", text(details, R.id.label_details_title));
        assertEquals("Download", text(details, R.id.btnReadPrimary));

        // opened with the device held sideways, a change of configuration keeps them sideways
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<IssueDetailsActivity> sideways = Robolectric.buildActivity(IssueDetailsActivity.class, details.getIntent()).setup();
        // A configuration change on the same controller must leave the requested orientation at
        // landscape.
        sideways.configurationChange(sideways.get().getResources().getConfiguration());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, sideways.get().getRequestedOrientation());
    }

}
