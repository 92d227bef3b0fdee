package com.valredor.nr.activities;

import static org.junit.Assert.*;

import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.util.DeviceUuidFactory;
import com.valredor.nr.util.Preferences;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RestorePurchasesOnLaunchTest {

    @Test
    public void articlesBoughtOnThisDeviceAreRestoredOnceOnLaunch() throws Exception {
        StandInServer.start();
        logArticlePurchase("single_article_9812195");
        ShelvesActivity shelf = TestSupport.launch().get();
        assertTrue(Preferences.getInstance().productIDExistsAndIsTrue("single_article_9812195"));
        UserSteps.searchArchive(shelf, "impeachment");
        assertTrue(EbscoList.getInstance().resultsList.get(0).getIsPurchasedOrValidThroughSub());

        // only once: a later purchase record is not fetched again
        logArticlePurchase("single_article_8911101");
        EbscoList.getInstance().determineWhichItemsHaveBeenPurchasedForDeviceIfRequired();
        assertFalse(Preferences.getInstance().productIDExistsAndIsTrue("single_article_8911101"));
    }

    private static void logArticlePurchase(String productId) throws Exception {
        String device = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
        try (InputStream in = new URL("http://magazine-media.example/nrd/iOS/logSinglePurchase.php?purchaseID=" + productId
                + "&deviceID=" + device + "&isArticle=1").openStream()) {
            in.readAllBytes();
        }
    }
}
