package com.valredor.nr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.valredor.nr.activities.ShelvesActivity;
import com.valredor.nr.biz.IssueList;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Shared steps of the tests: the stand-in server, waiting on the main looper, the launch, a new process. */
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

    /**
     * Stands in for the app starting again in a new process: the tasks that the last launch queued end
     * (every BetterAsyncTask runs through AsyncTask.SERIAL_EXECUTOR, and their results reach the main
     * looper), then the issue lists in memory are gone. What the app stored stays.
     */
    public static void newProcess() {
        waitUntil("the last launch's tasks", () -> {
            FutureTask<Void> queuedTasksEnded = new FutureTask<>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(queuedTasksEnded);
            try {
                queuedTasksEnded.get(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
        IssueList.getInstance().masterIssuesList.clear();
        IssueList.getInstance().filteredIssuesList.clear();
    }
}
