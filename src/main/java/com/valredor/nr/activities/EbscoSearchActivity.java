/*
 * Runs an Ebsco archive search from keyword, author, title and a From/To month range, lists the
 * results, and opens an article's details when a row is tapped. The Search button and the
 * keyboard's Enter or Search key both clear the shared EbscoList singleton's results and count.
 * SearchEbscoTask then calls searchAndParse off the UI thread and binds the results to the list.
 * Tapping a row past the loaded results fetches more into the same list. Tapping a result makes
 * sure its cover image is on disk before IssueDetailsActivity starts, downloading it in
 * LoadEbscoCoverImageWebTask behind a row spinner if needed. The start and end months exist only
 * as button text, which the date dialog and the search task both parse back with the "MMM yyyy"
 * pattern.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.droidfu.concurrent.BetterAsyncTask;
import com.valredor.nr.R;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.IssueDownloader;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Utilities;
import com.valredor.nr.view.EbscoItemView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EbscoSearchActivity extends Activity implements TextView.OnEditorActionListener {

    /**
     * One dialog id serves both the start and the end picker; dateIsStart records which button
     * opened it.
     */
    static final int DATE_DIALOG_ID = 0;

    /**
     * The date button handlers set this before showDialog. setupDMY and updateDateDisplay read it
     * to choose which button's text to read or write.
     */
    boolean dateIsStart;

    Button btnStartDate, btnEndDate;

    EbscoListAdapter resultsAdapter;

    Button btnSearch;
    public EditText txtTitle, txtKeyword, txtAuthor;

    TextView lblEbscoTitle;

    /**
     * Year, 1-based month and day filled in by setupDMY; callers subtract one from mMonth because
     * DatePickerDialog uses a zero-based month.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * True only while another page of results is being fetched for the current query; in that case
     * the search task leaves the list's scroll position alone.
     */
    boolean searchIsLoadMore;

    public ImageView spinnerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebsco_search_view);

        resultsAdapter = new EbscoListAdapter(this);


        txtKeyword = (EditText) findViewById(R.id.txtKeyword);
        txtKeyword.setOnEditorActionListener(this);

        txtAuthor = (EditText) findViewById(R.id.txtAuthor);
        txtAuthor.setOnEditorActionListener(this);

        txtTitle = (EditText) findViewById(R.id.txtTitle);
        txtTitle.setOnEditorActionListener(this);

        // Gives each field's soft keyboard a Search action, which reaches onEditorAction through
        // the listeners set above.
        txtKeyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        txtAuthor.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        txtTitle.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        lblEbscoTitle = (TextView) findViewById(R.id.ebscoLabel);
        lblEbscoTitle.setText("Search National Review archives back to 1955.");

        btnStartDate = (Button) findViewById(R.id.btnStartdate);
        btnStartDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonStartDateClicked();
            }
        });


        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the keyboard for all three fields, then resets the shared results and
                // count so that this runs as a fresh search rather than a load-more.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
                imm.hideSoftInputFromWindow (txtAuthor.getWindowToken(), 0);
                imm.hideSoftInputFromWindow (txtKeyword.getWindowToken(), 0);
                imm.hideSoftInputFromWindow (txtTitle.getWindowToken(), 0);
                EbscoList.getInstance().resultsList.clear();
                EbscoList.getInstance().resultsListCountIncludingNonPDFItems = 0;
                searchIsLoadMore = false;
                performEbscoSearch();
            }
        });


        btnEndDate = (Button) findViewById(R.id.btnEnddate);

        // Defaults the end button to the month after the current one. Date.getMonth is zero-based
        // and GregorianCalendar also takes a zero-based month, so adding one in March (2) gives
        // April 1. In December the lenient calendar rolls month 12 into January of the next year.
        Date d = new Date();
        GregorianCalendar cal = new GregorianCalendar(d.getYear() + 1900, d.getMonth() + 1, 1);
        btnEndDate.setText("To: " + new SimpleDateFormat("MMM yyyy").format(cal.getTime()));
        btnEndDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonEndDateClicked();
            }
        });
    }

    @Override
    protected void onResume() { 
        super.onResume();

        // Rebinds the rows on return so they reflect the current state of the shared EbscoList.
        if (resultsAdapter != null) {
            resultsAdapter.notifyDataSetChanged();
        }
    }

    public void onNothingSelected(AdapterView parent) {

    }

    public void buttonEndDateClicked() {
        dateIsStart = false;
        showDialog(DATE_DIALOG_ID);
    }


    public void buttonStartDateClicked() {
        dateIsStart = true;
        showDialog(DATE_DIALOG_ID);
    }

    /**
     * Writes the picked month to whichever button dateIsStart marks, using the same From:/To:
     * prefix and "MMM yyyy" format that setupDMY and the search task strip and parse; the day is
     * dropped.
     */
    public void updateDateDisplay(Date dt) {
        if (dateIsStart) {
            btnStartDate.setText(
                    "From: "
                            + new SimpleDateFormat("MMM yyyy").format(dt));
        } else {
            btnEndDate.setText(
                    "To: "
                            + new SimpleDateFormat("MMM yyyy").format(dt));
        }
    }

    /**
     * Only key events for Enter or Search start a search, and they reset the results exactly as
     * the Search button does. A null event does nothing. Returning false lets the view carry on
     * with its default handling.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (event != null) {
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_ENTER) ||
                    (keyCode == KeyEvent.KEYCODE_SEARCH)) {

                InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                in.hideSoftInputFromWindow(txtKeyword.getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                EbscoList.getInstance().resultsList.clear();
                EbscoList.getInstance().resultsListCountIncludingNonPDFItems = 0;
                searchIsLoadMore = false;
                performEbscoSearch();
                
            } else {
                Log.d("Ebsco", "even is null.");
            }
        }
        return false;
    }

    /**
     * Runs one search: before shows a cancelable progress dialog, the background step parses the
     * date buttons and calls searchAndParse, and after shows either the list or a no-results
     * message. The returned String carries no data.
     */
    private class SearchEbscoTask extends BetterAsyncTask<String, Void, String> {      
        private static final String TAG = "SearchEbscoTask";
        private ProgressDialog progress;

        public SearchEbscoTask(Context context) {
            super(context);
            // Turns off the task's built-in dialog, because before shows its own ProgressDialog
            // instead.
            disableDialog();
        }

        @Override 
        protected void before(Context context) {
            progress = new ProgressDialog(context);
            progress.setIndeterminate(true);
            progress.setCancelable(true);
            progress.setTitle(R.string.app_name);
            progress.setMessage("Searching");
            progress.show();
            lblEbscoTitle.setVisibility(View.GONE);
        }

        @Override
        protected String doCheckedInBackground(Context context, String... params) {
            String returnValue = "hi";

            // Strips either prefix from each button, so "To: Apr 2012" becomes "Apr 2012", which
            // parses to April 1 of that year for both ends of the range.
            String startDateString = btnStartDate.getText().toString().replace("From: ", "").replace("To: ", "");
            String endDateString = btnEndDate.getText().toString().replace("From: ", "").replace("To: ", "");

            Date startDate = null;
            Date endDate = null;

            // If either parse fails, the stack trace is printed and any date not yet parsed stays
            // null and is passed on as null.
            try {
                startDate = new SimpleDateFormat("MMM yyyy").parse(startDateString);
                endDate = new SimpleDateFormat("MMM yyyy").parse(endDateString);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }

            // Passes the three text fields together with the dates; the results are stored in the
            // EbscoList singleton rather than returned.
            EbscoList.getInstance().searchAndParse(txtKeyword.getText().toString(), txtAuthor.getText().toString(), txtTitle.getText().toString(), startDate, endDate);

            return returnValue;
        }

        @Override
        protected void after(Context context, String ret) 
        {
            Log.d(TAG, "Task Completed");
            progress.dismiss();

            int cnt = EbscoList.getInstance().resultsList.size();

            ListView lv = (ListView) findViewById(R.id.ebscoListView);
            if (cnt > 0) {
                lblEbscoTitle.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
                resultsAdapter.notifyDataSetChanged();

                // The adapter and click listener are attached only the first time results arrive;
                // later searches just notify the existing adapter.
                if (lv.getAdapter() == null) {
                    lv.setAdapter(resultsAdapter);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            try {
                                rowClicked(position, v);
                            }
                            catch (Exception e) {
                                System.out.println("onItemClick Excpetion = " + e);
                            }
                        }
                    });
                }

                // A fresh search scrolls back to the top, while a load-more keeps the user's
                // current place.
                if (!searchIsLoadMore) {
                    lv.setSelectionAfterHeaderView();
                }


            } else {

                lblEbscoTitle.setVisibility(View.VISIBLE);
                lblEbscoTitle.setText("No results found.");

                if (EbscoList.getInstance().previousSearchYieldedCopywritedItems) {
                    lblEbscoTitle.setText("No results found. Restricted by copyright or arrangement.");
                }

                txtKeyword.requestFocus();
                lv.setVisibility(View.GONE);
            }
        }

        /**
         * Both cancellation and errors only dismiss the progress dialog, leaving the list and the
         * label as they were.
         */
        @Override
        protected void onCancelled() 
        {
            Log.d(TAG, "Task Cancelled");
            progress.dismiss();
        }

        @Override
        protected void handleError(Context context, Exception e) 
        {
            e.printStackTrace();
            progress.dismiss();
        }

    }

    /**
     * Shows an error dialog instead of searching when Utilities reports no network. Otherwise it
     * starts a new SearchEbscoTask, whose after step reads searchIsLoadMore as the caller set it.
     */
    private void performEbscoSearch() {
        boolean networkAvail = Utilities.isNetworkAvailable();
        if (!networkAvail) {
            AlertDialog alertDialog = new AlertDialog.Builder(EbscoSearchActivity.this).setTitle("Error").setMessage("Network connectivity is required to search archives.").create();
            alertDialog.show();
        } else {
            SearchEbscoTask t = new SearchEbscoTask(this);
            t.execute();
        }
    }

    /**
     * Opens the details screen for the article id with a zoom transition;
     * overridePendingTransition must come after startActivityForResult to apply to it.
     */
    private void loadMagazineDetails(String articleInfoID) {
        Intent intent = new Intent(this, IssueDetailsActivity.class);
        intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, articleInfoID);

        startActivityForResult(intent, 0);


        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    protected void rowClicked(int row, View viewForRow) {
        Debug.stopMethodTracing();

        // A position at or past the result count, while the last search reported more results,
        // fetches another page into the existing list with searchIsLoadMore set. Otherwise the
        // position indexes resultsList directly.
        if (row >= EbscoList.getInstance().resultsList.size() && EbscoList.getInstance().previousSearchYieldedYetMoreResults == true) {
            searchIsLoadMore = true;
            SearchEbscoTask t = new SearchEbscoTask(this);
            t.execute();
        } else {

            Issue issue = EbscoList.getInstance().resultsList.get(row);

            Issue downloadedEbscoIssue = IssueList.getInstance().getEbscoIssueByArticleID(issue.articleInfoID);
            Issue issueActualMagazine = IssueList.getInstance().getIssueByDateString(issue.dateString);

            String localImageName;


            // Picks the image to look for on disk: a page of a downloaded full issue with the same
            // date string, else page 1 of a downloaded Ebsco issue with the same article id, else
            // the large Ebsco sample cover.
            if (issueActualMagazine != null && issueActualMagazine.isDownloaded) {
                // grab the page number of the article from its title.
                //
                int pageNum = issueActualMagazine.getPageNumberFromTitle(issue.coverTitle);
                if (NRConstants.usePDFIssues()) {
                    // the cover image is page 1.
                    //
                    if (pageNum == 0) {
                        pageNum = 1;
                    }
                    localImageName = issueActualMagazine.getPDFImageFilePath(pageNum);
                } else {
                    localImageName = issueActualMagazine.getActualMagazineLocalCoverPath();
                }
            } else if (downloadedEbscoIssue != null) {
                localImageName = downloadedEbscoIssue.getPDFImageFilePath(1);
            } else {
                localImageName = issue.getLocalCoverPathLargeEbscoSample();
            }

            // A missing or empty file starts a download with a spinner on the tapped row, and the
            // details open only after that task succeeds.
            File f = new File(localImageName);
            if (!f.exists() || f.length() <= 0) {
                // show a spinner on the row while the cover downloads.
                spinnerView = new ImageView(this);
                spinnerView.setImageResource(R.drawable.spinner);

                // Casts the row view to EbscoItemView and lays the spinner over its left-side
                // layout.
                EbscoItemView ebscoItemView = (EbscoItemView) viewForRow;
                ebscoItemView.layoutLeftSide.addView(spinnerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER));

                // begin rotation. with animation of course.
                spinnerView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_indefinitely));

                // The fields are set before execute so that the background step and after both
                // work with this issue and this spinner.
                LoadEbscoCoverImageWebTask t = new LoadEbscoCoverImageWebTask(this);
                t.issue = issue;
                t.spinnerView = spinnerView;
                t.execute();

            } else {
                // image already cached locally, open the details directly.
                loadMagazineDetails(issue.articleInfoID);
            }
        }
    }

    /**
     * Downloads the covers for one issue off the UI thread and opens its details when the download
     * succeeds; a failure only removes the row's spinner.
     */
    private class LoadEbscoCoverImageWebTask extends BetterAsyncTask<String, Void, String> {      
        private static final String TAG = "LoadEbscoCoverImageWebTask";

        private ProgressDialog progress;
        public Issue issue;
        public ImageView spinnerView;

        public LoadEbscoCoverImageWebTask(Context context) {
            super(context);
            disableDialog();
        }

        @Override 
        protected void before(Context context) {
        }

        @Override
        protected String doCheckedInBackground(Context context, String... params) {
            String returnValue = "success";
            if (!downloadCoversInBackground(this.issue)) {
                returnValue = "fail";
            }
            return returnValue;
        }

        @Override
        protected void after(Context context, String ret) 
        {
            Log.d(TAG, "Task Completed");

            // The spinner is removed whatever the outcome, using this task's own spinnerView,
            // so a second row tapped meanwhile keeps its own.
            spinnerView.clearAnimation();
            FrameLayout prnt = (FrameLayout) spinnerView.getParent();
            prnt.removeView(spinnerView);

            // ret is "success" or "fail" from doCheckedInBackground; on "fail" nothing opens, so
            // the row can simply be tapped again.
            if (ret.equals("success")) {
                loadMagazineDetails(this.issue.articleInfoID);
            }
        }

        @Override
        protected void onCancelled() 
        {
            Log.d(TAG, "Task Cancelled");
        }

        @Override
        protected void handleError(Context context, Exception e) 
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns true only when the large Ebsco cover downloads and, for issues dated after
     * 2005-01-01, the matching actual magazine cover is also present or downloads successfully.
     */
    private boolean downloadCoversInBackground(Issue issue) {
        boolean showDetailView = false;

        Issue downloadedEbscoIssue = IssueList.getInstance().getEbscoIssueByArticleID(issue.articleInfoID);
        Issue issueActualMagazine = IssueList.getInstance().getIssueByDateString(issue.dateString);

        String localImageName;

        if (issueActualMagazine != null && issueActualMagazine.isDownloaded) {
            // if the issue is already in the system, pull out the desired page number from title
            //
            int pageNum = issueActualMagazine.getPageNumberFromTitle(issue.coverTitle);
            // the cover image is page 1.
            //
            if (pageNum == 0) {
                pageNum = 1;
            }
            localImageName = issueActualMagazine.getPDFImageFilePath(pageNum);
        } else if (downloadedEbscoIssue != null) {
            localImageName = downloadedEbscoIssue.getPDFImageFilePath(1);
        } else {
            localImageName = issue.getLocalCoverPathLargeEbscoSample();
        }

        // Each download is keyed by the issue; if this first one fails, the method returns false
        // without trying a second download.
        if (IssueDownloader.downloadAndCacheCoverLargeEbsco(issue)) {
            showDetailView = true;

            // we wanna sneak in a 2nd download and cache here thus:
            if (issue.issueDate.getTime() > Utilities.parseDate("yyyy-MM-dd", "2005-01-01").getTime()) {
                if (!NRConstants.usePDFIssues() && !NRConstants.isRetina()) {
                    localImageName = issue.getActualMagazineLocalCoverPathSmall();
                    File f = new File(localImageName);

                    if (!f.exists() || f.length() <= 0) {
                        if (IssueDownloader.downloadAndCacheActualMagazineCoverSmall(issue)) {

                        } else {
                            showDetailView = false;
                        }
                    }


                } else {

                    localImageName = issue.getActualMagazineLocalCoverPath();
                    File f = new File(localImageName);

                    if (!f.exists() || f.length() == 0) {

                        if (IssueDownloader.downloadAndCacheCoverLarge(issue)) {

                        } else {
                            showDetailView = false;
                        }

                    }
                }
            }


        }


        return showDetailView;
    }

    /**
     * Seeds the picker from the text of the button being edited. For example, "To: Feb 2012" gives
     * mYear 2012 and mMonth 2. mDay is 1 for the start button; for the end button it is the
     * month's last day, here 29 because 2012 is a leap year.
     */
    private void setupDMY() {
        String dateString;

        if (dateIsStart) {
            dateString = btnStartDate.getText().toString();
        } else {
            dateString = btnEndDate.getText().toString();
        }

        dateString = dateString.replace("From: ", "").replace("To: ", "");

        Date dateForPicker = null;
        try {
            dateForPicker = new SimpleDateFormat("MMM yyyy").parse(dateString);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        mYear = dateForPicker.getYear() + 1900;
        mMonth = dateForPicker.getMonth() + 1;
        mDay = 1;

        // for the end date, use the last day of the month
        if (!dateIsStart) {
            // GregorianCalendar expects a zero-based month, hence mMonth - 1.
            GregorianCalendar cal = new GregorianCalendar(mYear, mMonth - 1, mDay);
            mDay = cal.getActualMaximum(Calendar.DATE);
        }    		
    }

    /**
     * Builds a string such as "2012 2 29" from the picker values and parses it; the pattern
     * accepts single digits when parsing. The resulting Date goes to updateDateDisplay, which
     * keeps only the month and year.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                // monthOfYear is zero-based
                Date pickedDate = new SimpleDateFormat("yyyy MM dd").parse(year + " " + (monthOfYear + 1) + " " + dayOfMonth);
                updateDateDisplay(pickedDate);
            }
            catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The dialog is created once and then reused, so this runs before every showing and reseeds it
     * from whichever button dateIsStart now points at.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
        case DATE_DIALOG_ID:
            setupDMY();
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth-1, mDay);
            break;
        }
    }

    /**
     * Called once for the id; the setupDMY call here supplies the values for the first showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DATE_DIALOG_ID:
            setupDMY();
            dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth-1, mDay);
            break;
        }
        return dialog;

    }
}
