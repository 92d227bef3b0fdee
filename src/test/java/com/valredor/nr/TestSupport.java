package com.valredor.nr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valredor.nr.activities.ShelvesActivity;
import com.valredor.nr.biz.IssueList;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting on the main looper, the launch. */
public class TestSupport {

    /** Idles the main looper until the condition holds, for at most 30 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the app as Android does, with the stand-in server, and waits for the shelf. */
    public static ActivityController<ShelvesActivity> launch() {
        StandInServer.start();
        ActivityController<ShelvesActivity> controller = Robolectric.buildActivity(ShelvesActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitUntil("the shelf", () -> controller.get().findViewById(R.id.grid_shelves) != null
                && ((android.widget.GridView) controller.get().findViewById(R.id.grid_shelves)).getChildCount() > 0
                && !IssueList.getInstance().filteredIssuesList.isEmpty());
        return controller;
    }
}
