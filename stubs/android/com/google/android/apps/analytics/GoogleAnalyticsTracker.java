package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's tracker: each event is written to the log under the tag
 * "GoogleAnalyticsTracker" as "category|action|label|value".
 */
public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, int dispatchPeriod, Context context) {
        Log.i(TAG, "start " + accountId + " every " + dispatchPeriod + "s");
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.i(TAG, category + "|" + action + "|" + label + "|" + value);
    }
}
