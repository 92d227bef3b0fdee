/*
 * Checks the push flow end to end. The launch starts the registration service, and the
 * registration callback sends the token and the device ID to StandInServer. A push message then
 * posts notification 1. Opening the shelf from that notification clears it and reloads the issue
 * list from the web. The reload replaces a deliberately emptied saved list and keeps an issue
 * downloaded earlier marked as downloaded.
 */
package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.valredor.nr.C2DMReceiver;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.DeviceUuidFactory;
import com.valredor.nr.util.IssueDownloader;
import com.valredor.nr.util.NRConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @Test
    public void theRegistrationReachesThePushServiceAndAMessageReopensTheShelfWithTheListFromTheWeb() throws Exception {
        TestSupport.launch();
        Application app = RuntimeEnvironment.getApplication();
        // The launch must have started the registration service with this sender as its first
        // started service.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender@mail.example", register.getStringExtra("sender"));

        // the push service answers
        shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
        deliver(new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).putExtra("registration_id", "reg-42"));
        String device = new DeviceUuidFactory(app).getDeviceUuid().toString();
        // The token is stored together with the device ID, joined by "|". The device ID is built
        // the same way the app builds it.
        TestSupport.waitUntil("the registration", () -> StandInServer.pushTokens().contains("reg-42|" + device));

        // an issue downloaded before, and a saved list that is out of date
        Issue latest = IssueList.getInstance().filteredIssuesList.get(0);
        // This issue is downloaded before the reload, so the final check can show that its
        // downloaded flag survives the list being replaced.
        IssueDownloader.getInstance().downloadIssue(latest);
        Path saved = Paths.get(NRConstants.DATA_PATH + "Issues.xml");
        // The saved list is overwritten with an empty issues element. Only a fetch from the web
        // can then bring back the dated entries and the 30 issues checked at the end.
        Files.write(saved, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<issues>\n</issues>\n".getBytes(StandardCharsets.UTF_8));

        deliver(new Intent(C2DMBaseReceiver.C2DM_INTENT).putExtra("payload", "The new issue is out."));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously under ID 1, so the test polls for it.
        TestSupport.waitUntil("the notification", () -> shadowOf(notifications).getNotification(1) != null);
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("The new issue is out.", shadowOf(notification).getContentText().toString());

        // The shelf is built from the intent saved in the notification's content intent, as if the
        // user had tapped it. Building it must cancel the notification.
        Robolectric.buildActivity(ShelvesActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup();
        assertNull(shadowOf(notifications).getNotification(1));
        // The latest dialog is the loading dialog shown while the list is fetched. Its dismissal
        // marks the end of the reload.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitUntil("the list from the web", () -> !loading.isShowing());
        assertTrue(new String(Files.readAllBytes(saved), StandardCharsets.UTF_8).contains("<date>2026-12-08</date>"));
        assertEquals(30, IssueList.getInstance().masterIssuesList.size());
        assertTrue(IssueList.getInstance().getIssueByDateString(latest.dateString).isDownloaded);
    }

    /** The push service's broadcast to the app, and the service that the library's receiver starts with it. */
    private static void deliver(Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        // Adding the app's package as a category lets the broadcast match the receiver's filter,
        // so the lookup below finds it.
        broadcast.addCategory("com.valredor.nr");
        // only a sender that holds the push service's permission reaches the receiver
        assertEquals("com.google.android.c2dm.permission.SEND",
                app.getPackageManager().queryBroadcastReceivers(broadcast, 0).get(0).activityInfo.permission);
        app.sendBroadcast(broadcast);
        // Running the main looper delivers the broadcast, and the receiver then starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2DMReceiver.class.getName(), started.getComponent().getClassName());
        // Robolectric only records a started service and never runs it, so the service is created
        // and its start command invoked by hand.
        Robolectric.buildService(C2DMReceiver.class, started).create().startCommand(0, 1);
    }
}
