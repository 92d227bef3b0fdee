/*
 * Checks that a first launch with no network shows the alert saying network connectivity is
 * required to download issues.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valredor.nr.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OfflineLaunchTest {

    @Test
    public void firstLaunchWithoutNetworkSaysTheNetworkIsRequired() {
        // The active network is removed before the shelf is built. The first launch therefore
        // finds no connectivity when it tries to fetch the issue list.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ShelvesActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // The alert is raised asynchronously, so the test polls until a dialog exists.
        TestSupport.waitUntil("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Network connectivity is required to download issues.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
