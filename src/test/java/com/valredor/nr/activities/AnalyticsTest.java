package com.valredor.nr.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;

import com.valredor.nr.R;
import com.valredor.nr.TestSupport;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.inappbilling.BillingService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void theLaunchAndOneBoughtIssueFromPurchaseToReadingAreReported() {
        ShelvesActivity shelf = TestSupport.launch().get();
        Issue latest = IssueList.getInstance().filteredIssuesList.get(0);
        ((GridView) shelf.findViewById(R.id.grid_shelves)).getChildAt(0).findViewById(R.id.imgCvr)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        IssueDetailsActivity details = Robolectric.buildActivity(IssueDetailsActivity.class, UserSteps.nextIntent(shelf)).setup().get();

        details.btnPrimary.performClick();
        ShadowActivity.IntentForResult purchaseOptions = shadowOf(details).getNextStartedActivityForResult();
        AccountNotLoggedInActivity account = Robolectric.buildActivity(AccountNotLoggedInActivity.class, purchaseOptions.intent).setup().get();
        BillingService.markPaid(latest.getProductID());
        account.findViewById(R.id.btnPurchaseSingleIssue).performClick();
        TestSupport.waitUntil("the purchase", account::isFinishing);
        shadowOf(details).receiveResult(purchaseOptions.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        TestSupport.waitUntil("the download", () -> details.btnPrimary.getText().toString().equals("Read"));

        details.btnPrimary.performClick();
        Robolectric.buildActivity(ArticleActivity.class, UserSteps.nextIntent(details)).setup();
        // a page counts as read after two seconds on it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        List<String> events = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("Android Events|")).collect(Collectors.toList());
        assertEquals(Arrays.asList(
                "Android Events|App Launched|" + Build.MANUFACTURER + Build.PRODUCT + Build.MODEL + "|-1",
                "Android Events|Issue Purchase|2026-12-08: Looking Ahead to 2027 by Hugo Brandt|-1",
                "Android Events|Issue Download by Issue|2026-12-08|-1",
                "Android Events|Issue Download by User|Explicit Purchase|-1",
                "Android Events|Issue Open|2026-12-08|-1",
                "Android Events|Article Read|2026-12-08: Looking Ahead to 2027 by Hugo Brandt|-1"), events);
    }
}
