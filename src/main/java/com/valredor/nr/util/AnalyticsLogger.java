/*
 * Sends app usage events to Google Analytics through GoogleAnalyticsTracker, each in the "Android
 * Events" category with a value of -1. A single instance is built when the class loads.
 * startTracker must run before any log method, because those methods dereference tracker and only
 * startTracker assigns it. Every public method asks shouldLog first, and the event is skipped when
 * the current device UUID is listed in debugDeviceIDs. Labels are built from Issue and Article
 * fields with dates formatted as yyyy-MM-dd, and the download event also reads the login state and
 * date ranges from Preferences.
 */
package com.valredor.nr.util;

import android.content.Context;
import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.valredor.nr.NRApplication;
import com.valredor.nr.biz.Article;
import com.valredor.nr.biz.Issue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AnalyticsLogger {
    private final Context context;
    GoogleAnalyticsTracker tracker;
    public SimpleDateFormat dateFormatLonger = new SimpleDateFormatGMT(
            "MMM dd, yyyy");
    /**
     * Created eagerly at class load, which calls NRApplication.getAppContext() at that moment;
     * getInstance only builds a new one if this is null.
     */
    private static AnalyticsLogger instance = new AnalyticsLogger(
            NRApplication.getAppContext());

    private ArrayList<String> debugDeviceIDs;

    private AnalyticsLogger(Context ctx) {
        context = ctx;
        debugDeviceIDs = new ArrayList();
    }

    /**
     * Gets the single instance.
     * 
     * @return single instance of AnalyticsLogger
     */
    public static synchronized AnalyticsLogger getInstance() {
        if (instance == null) {
            instance = new AnalyticsLogger(NRApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Throws so that clone cannot produce a second copy of the singleton.
     */
    public AnalyticsLogger clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException(); // Singleton
    }

    public void startTracker() {
        if (this.shouldLog()) {
            this.tracker = GoogleAnalyticsTracker.getInstance();
            // Starts the tracker with the fixed account ID; 20 is the dispatch period argument, in
            // seconds, that the library uses for sending queued events.
            this.tracker.start("UA-XXXXXXX-X", 20, context);
        }
    }

    /**
     * Builds a fresh DeviceUuidFactory on each call and compares its UUID string with
     * debugDeviceIDs; a match returns false and suppresses the event.
     */
    private Boolean shouldLog() {
        String deviceID = new DeviceUuidFactory(NRApplication.getAppContext())
                .getDeviceUuid().toString();
        if (debugDeviceIDs.contains(deviceID)) {
            return false;
        }
        return true;
    }

    /**
     * Joins the three Build fields with no separator, so manufacturer "maker", product "p1" and
     * model "m2" give "makerp1m2".
     */
    private String getDeviceString() {
        String retValue = Build.MANUFACTURER + Build.PRODUCT + Build.MODEL;
        return retValue;
    }

    public void logAppStartup() {
        if (this.shouldLog()) {
            String category = "Android Events";
            String action = "App Launched";
            String label = getDeviceString();
            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    /**
     * A null author gives an empty string so the label omits it; "Smith" gives " by Smith", which
     * attaches directly after a title.
     */
    private String formatAuthor(String author) {
        return author == null ? "" : (" by " + author);
    }

    /**
     * The label reads "<yyyy-MM-dd>: <coverTitle> by <coverAuthor>". The action stays "Ebsco
     * Purchase" unless isEbsco is false, in which case it becomes "Issue Purchase".
     */
    public void logIssueOrArticlePurchased(Issue issue) {
        if (this.shouldLog()) {
            String category = "Android Events";
            String label = Utilities.getDateStringWithFormat(issue.issueDate,
                    "yyyy-MM-dd") + ": " + issue.coverTitle
                    + formatAuthor(issue.coverAuthor);
            String action = "Ebsco Purchase";

            if (!issue.isEbsco) {
                action = "Issue Purchase";
            }

            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    public void logSubscriptionPurchased() {
        if (this.shouldLog()) {
            String category = "Android Events";
            String action = "Subscription Purchased";
            String label = "";

            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    /**
     * Sends two events per download: one describing the issue and one describing the kind of user.
     * Non-Ebsco issues use only the date as the first label, while Ebsco issues add ", <title> by
     * <author>".
     */
    public void logIssueOrArticleDownloaded(Issue issue) {
        if (this.shouldLog()) {
            String label = Utilities.getDateStringWithFormat(issue.issueDate,
                    "yyyy-MM-dd");
            String category = "Android Events";

            if (issue.isEbsco) {
                label = label + ", " + issue.coverTitle
                        + formatAuthor(issue.coverAuthor);
            }

            String action = "Ebsco Download by Issue";
            if (!issue.isEbsco) {
                action = "Issue Download by Issue";
            }
            this.tracker.trackEvent(category, action, label, -1);

            // The second event reuses label, which the branch below overwrites with the user kind.
            action = "Ebsco Download by User";
            if (!issue.isEbsco) {
                action = "Issue Download by User";
            }
            // concat type of user and explicit purchase
            if (Preferences.getInstance().userIsLoggedIn()) {
                if (Preferences.getInstance().getLoggedInUser()
                        .equals("iTunesUser")) {
                    label = "iTunes Subscriber";
                } else {
                    label = "NRD";
                }

                if(!Preferences.getInstance().dateFallsWithinRangeOfValidUserDateRanges(issue.issueDate)) {
                    label = label + ": Explicit Purchase";
                }
            } else {
                label = "Explicit Purchase";
            }

            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    public void logIssueOrArticleOpened(Issue issue) {
        if (this.shouldLog()) {
            String label = Utilities.getDateStringWithFormat(issue.issueDate,
                    "yyyy-MM-dd");
            String category = "Android Events";

            // For Ebsco issues, an Article Read event is sent before the open event.
            // logArticleRead reads only issue fields when isEbsco is true, so the null article is
            // not dereferenced.
            if (issue.isEbsco) {
                label = label + ", " + issue.coverTitle
                        + formatAuthor(issue.coverAuthor);
                logArticleRead(null, issue);
            }

            String action = "Ebsco Open";
            if (!issue.isEbsco) {
                action = "Issue Open";
            }

            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    /**
     * When isEbsco is true, the label comes from the issue's cover title and author and article is
     * not read. Otherwise article must be non-null, because its title and author form the label.
     */
    public void logArticleRead(Article article, Issue issue) {
        if (this.shouldLog()) {
            String label;
            String category = "Android Events";
            if (issue.isEbsco) {
                label = Utilities.getDateStringWithFormat(issue.issueDate,
                        "yyyy-MM-dd") + ": " + issue.coverTitle
                        + formatAuthor(issue.coverAuthor);
            } else {
                label = Utilities.getDateStringWithFormat(issue.issueDate,
                        "yyyy-MM-dd") + ": " + article.articleTitle
                        + formatAuthor(article.author);
            }

            String action = "Article Read";
            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    public void logEbscoSearch(String query) {
        if (this.shouldLog()) {
            String category = "Android Events";
            // Each replace rewrites every occurrence, in the order TX, TI, AU. For example, "TI
            // moon AU smith" becomes "Title: moon Author: smith", and then the device string is
            // appended in parentheses.
            query = query.replace("TX ", "Keyword: ");
            query = query.replace("TI ", "Title: ");
            query = query.replace("AU ", "Author: ");

            String label = query + " (" + getDeviceString() + ")";
            String action = "Ebsco Search";

            this.tracker.trackEvent(category, action, label, -1);
        }
    }

    public void nrdLoginSuccess() {
        if (this.shouldLog()) {
            String category = "Android Events";
            String action = "NRD Login";

            // The label is whatever username Preferences holds at call time.
            String label = Preferences.getInstance().getLoggedInUser();
            this.tracker.trackEvent(category, action, label, -1);
        }
    }

}
