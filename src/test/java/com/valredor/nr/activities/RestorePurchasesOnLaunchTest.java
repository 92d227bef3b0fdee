package com.valredor.nr.activities;

import static org.junit.Assert.*;

import android.app.Application;
import android.provider.Settings;

import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.util.DeviceUuidFactory;
import com.valredor.nr.util.Preferences;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesOnLaunchTest {

    @Test
    public void articlesBoughtOnThisDeviceAreRestoredOnceAfterAReinstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID keeps the device UUID the same across both installs, so the purchase
        // logged now and the restore after the wipe refer to one device.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c9a1e7b3d4086");
        ActivityController<ShelvesActivity> firstInstall = TestSupport.launch();
        logArticlePurchase("single_article_9812195");
        firstInstall.pause().stop().destroy();

        // the app's data cleared and the app started afresh: a new install on the same device
        for (String prefs : new File(app.getApplicationInfo().dataDir, "shared_prefs").list()) {
            // The files under shared_prefs are named after their preferences plus .xml, and
            // deleteSharedPreferences takes the bare name.
            app.deleteSharedPreferences(prefs.replace(".xml", ""));
        }
        new File(app.getFilesDir(), "Issues.xml").delete();
        TestSupport.newProcess();
        // Proves the wipe dropped the purchase, so the check below can only pass through the
        // restore.
        assertFalse(Preferences.getInstance().productIDExistsAndIsTrue("single_article_9812195"));
        ShelvesActivity shelf = TestSupport.launch().get();
        TestSupport.waitUntil("the restore", () -> Preferences.getInstance().productIDExistsAndIsTrue("single_article_9812195"));
        UserSteps.searchArchive(shelf, "impeachment");
        assertTrue(EbscoList.getInstance().resultsList.get(0).getIsPurchasedOrValidThroughSub());

        // only once: a later purchase record is not fetched again
        logArticlePurchase("single_article_8911101");
        // Asking again directly must now do nothing, because the restore has already run once on
        // this install.
        EbscoList.getInstance().determineWhichItemsHaveBeenPurchasedForDeviceIfRequired();
        assertFalse(Preferences.getInstance().productIDExistsAndIsTrue("single_article_8911101"));

        // the id is the device's own: another device has another
        UUID thisDevice = new DeviceUuidFactory(app).getDeviceUuid();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0c7e41b9d25a8f63");
        // Differing UUIDs show the id follows ANDROID_ID, so purchases logged on one device are
        // not restored on another.
        assertNotEquals(thisDevice, new DeviceUuidFactory(app).getDeviceUuid());
    }

    /**
     * Logs a purchase as a plain GET carrying the product id, this device's UUID and isArticle=1;
     * reading the whole body makes the request finish before the test goes on.
     */
    private static void logArticlePurchase(String productId) throws Exception {
        String device = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
        try (InputStream in = new URL("http://magazine-media.example/nrd/iOS/logSinglePurchase.php?purchaseID=" + productId
                + "&deviceID=" + device + "&isArticle=1").openStream()) {
            in.readAllBytes();
        }
    }
}
