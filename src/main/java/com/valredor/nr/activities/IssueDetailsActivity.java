/*
 * Shows one issue or article and lets the user read, download or buy it, with a progress dialog
 * while a download runs. The issue is resolved from the launching intent's date string or article
 * id. setupViews then looks up its downloaded article copy and its full magazine, picks a
 * one-cover or two-cover layout, and wires the covers and buttons to buttonPrimaryClicked and
 * buttonSecondaryClicked. A download runs in DownloadIssueTask after the caller stores the target
 * in the currentIssue of IssueDownloader or EbscoDownloader; that task, the polling thread in
 * showDownloadProgress and the lifecycle methods all read that field. Purchases go through the
 * account screens or in-app billing, whose observer records the purchase and then repeats the
 * primary action. The progress dialog is held on the NRApplication object rather than on this
 * activity.
 */
package com.valredor.nr.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.droidfu.concurrent.BetterAsyncTask;
import com.valredor.nr.NRApplication;
import com.valredor.nr.R;
import com.valredor.nr.biz.EbscoList;
import com.valredor.nr.biz.Issue;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.inappbilling.BillingService;
import com.valredor.nr.inappbilling.Consts;
import com.valredor.nr.inappbilling.PurchaseObserver;
import com.valredor.nr.inappbilling.ResponseHandler;
import com.valredor.nr.util.AnalyticsLogger;
import com.valredor.nr.util.EbscoDownloader;
import com.valredor.nr.util.ImageUtilities;
import com.valredor.nr.util.IssueDownloader;
import com.valredor.nr.util.NRConstants;
import com.valredor.nr.util.Preferences;
import com.valredor.nr.util.Utilities;
import com.valredor.nr.view.MultiLineElipseTextView;

import java.io.File;
import java.text.ParseException;

/**
 * An activity that displays a single Issue's details.
 */
public class IssueDetailsActivity extends BetterDefaultActivity {
	/** The tag used to log to adb console. **/
	private static final String TAG = "IssueDetailsActivity";
	/**
	 * The issue this screen shows, resolved once in onCreate from the launching intent.
	 */
	public Issue				issue;
	ImageView					cover1;
	ImageView					cover2;

	RelativeLayout				transparentBGView;
	ViewGroup					detailsLayout;
	PopupWindow					pw;
	Bitmap						cover1Bitmap				= null;
	/**
	 * True only for an article whose full magazine exists but is not downloaded and whose date is
	 * after the cutoff; it selects the two-cover layout and must be computed before
	 * getPrimaryImagePath runs.
	 */
	boolean						showBothImages				= false;
	/**
	 * Starts true and is recomputed only for articles, so for a regular issue it keeps its initial
	 * value; buttonPrimaryClicked does not read it on that path.
	 */
	boolean						ebscoPurchaseIsRequired		= true;
	public ProgressDialog		progressLocal				= null;
	public Button				btnSecondary				= null;
	public Button				btnPrimary					= null;
	/**
	 * The downloaded copy of this article, found by its article id, or null.
	 */
	public Issue				downloadedEbscoIssue;
	/**
	 * The full magazine that shares this issue's date string, or null; in the two-cover layout it
	 * is never null, because showBothImages requires it.
	 */
	public Issue				issueActualMagazine;
	public Handler				pgrsHandler;
	/**
	 * Created on the thread that constructs the activity, so its messages are handled on the UI
	 * thread, where the dialog may be touched. The polling thread sends it empty messages and it
	 * reads the progress itself, multiplied by 100 to match the dialog's maximum of 100: for
	 * example, 0.37 becomes 37.
	 */
	Handler						progressHandler				= new Handler() {
																	@Override
																	public void handleMessage(
																			final Message msg) {
																		// The download can end between the poll that sent this message and its handling.
																		final Issue current = IssueDownloader.getInstance().currentIssue;
																		if (current != null)
																			NRApplication
																				.getAppContext().progress
																				.setProgress((int) (current
																						.getDownloadProgress() * 100));

																	}
																};

	/** PurchaseObserver for in-app billing MyPurchaseObserver */
	private MyPurchaseObserver	mPurchaseObserver;

	/** In-app billing service **/
	private BillingService		mBillingService;

	/** Used to notify when billing is ready */
	private Handler				mHandler;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Drops any reference to a dialog from an earlier screen before setup; if a download is
		// still running, a new dialog is built for this instance below.
		NRApplication.getAppContext().progress = null;
		super.onCreate(savedInstanceState);

		// Must come before setupViews, which dereferences issue for its lookups.
		issue = getIssueFromIntent(getIntent());
		setupViews();
		// detailsLayout is only assigned inside setupViews, so the content view can be set only
		// after it.
		setContentView(detailsLayout);

		final Display display = getWindowManager().getDefaultDisplay();
		display.getRotation();

		// Captured once here; onConfigurationChanged keeps requesting this orientation afterward.
		mRuntimeOrientation = getScreenOrientation();
		// A non-null currentIssue means an issue download is still running, for example one
		// started before the activity was recreated, so the progress dialog is shown again for
		// this instance.
		if (IssueDownloader.getInstance().currentIssue != null) {
			if (NRApplication.getAppContext().progress != null) {
				NRApplication.getAppContext().progress.dismiss();
			}
			showDownloadProgress();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the progress dialog on return to this screen only if none exists; after onCreate
		// has shown one this check skips, so no second dialog or polling thread is started.
		if (IssueDownloader.getInstance().currentIssue != null) {
			if (NRApplication.getAppContext().progress == null) {
				showDownloadProgress();
			}
		}
		// The click handlers disable these buttons to block repeated taps, so they are enabled
		// again whenever the screen comes back.
		if (btnSecondary != null) {
			btnSecondary.setEnabled(true);
		}
		if (btnPrimary != null) {
			btnPrimary.setEnabled(true);
		}

	}

	/**
	 * A Configuration orientation constant recorded in onCreate.
	 */
	private int	mRuntimeOrientation;

	/**
	 * Keeps the orientation that was in effect when the activity was created. mRuntimeOrientation is a
	 * Configuration orientation; setRequestedOrientation takes the matching ActivityInfo one.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setRequestedOrientation(mRuntimeOrientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: mRuntimeOrientation == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	protected void onDestroy() {
		// Detaches the bitmap from the view before recycling it, so the view never draws a
		// recycled bitmap; cover1Bitmap is only assigned in the single-cover layout.
		cover1.setImageBitmap(null);
		if (cover1Bitmap != null) {
			cover1Bitmap.recycle();
		}
		// Dismisses the shared dialog so it does not stay attached to a window that is going away.
		if (NRApplication.getAppContext().progress != null) {
			NRApplication.getAppContext().progress.dismiss();
		}
		super.onDestroy();
		System.gc();
	}

	/**
	 * Returns the current screen orientation (a Configuration orientation), falling back to the display dimensions
	 * when it is undefined.
	 */
	public int getScreenOrientation() {

		final Display display = getWindowManager().getDefaultDisplay();
		int orientation = getResources().getConfiguration().orientation;

		// The configuration is read a second time before falling back to the display size. The
		// fallback compares width and height: 480 by 800 gives portrait, 800 by 480 gives
		// landscape, and equal sides give square.
		if (orientation == Configuration.ORIENTATION_UNDEFINED) {
			final Configuration config = getResources().getConfiguration();
			orientation = config.orientation;

			if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				if (display.getWidth() == display.getHeight()) {
					orientation = Configuration.ORIENTATION_SQUARE;
				} else {
					if (display.getWidth() < display.getHeight()) {
						orientation = Configuration.ORIENTATION_PORTRAIT;
					} else {
						orientation = Configuration.ORIENTATION_LANDSCAPE;
					}
				}
			}
		}
		return orientation;
	}

	/**
	 * Finds the issue named by an intent's extras. A date string selects a regular issue;
	 * otherwise the article id is looked up first among the issues in IssueList and then in
	 * EbscoList. Returns null for a null intent or when no lookup matches. It is also applied to
	 * the result intent in onActivityResult.
	 */
	private Issue getIssueFromIntent(final Intent intent) {
		Issue result = null;
		if (intent != null) {
			final String intentString = intent.getStringExtra(NRConstants.EXTRA_DATE_STRING);
			if (intentString != null) {
				result = IssueList.getInstance().getIssueByDateString(intentString);
			} else {
				final String articleInfoIdString = intent.getStringExtra(NRConstants.EXTRA_ARTICLE_INFO_ID);
				result = IssueList.getInstance().getEbscoIssueByArticleID(articleInfoIdString);
				if (result == null) {
					result = EbscoList.getInstance().getIssueByArticleInfoID(articleInfoIdString);
				}

			}
		}

		return result;

	}

	/**
	 * Inflates views programmatically.
	 */
	private void setupViews() {
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Both lookups must run before calcShowBothImagesAndEbscoPurchase, the image path methods
		// and determineReadOrDownloadStatus, which all read them.
		downloadedEbscoIssue = IssueList.getInstance().getEbscoIssueByArticleID(issue.articleInfoID);
		issueActualMagazine = IssueList.getInstance().getIssueByDateString(issue.dateString);

		// Sets showBothImages, which chooses the layout below and the image size in
		// getPrimaryImagePath.
		calcShowBothImagesAndEbscoPurchase();
		if (!showBothImages) {
			detailsLayout = (ViewGroup) inflater.inflate(R.layout.issue_details,
					(ViewGroup) findViewById(R.id.issue_details_layout));
			cover1 = (ImageView) detailsLayout.findViewById(R.id.detailsCoverView1);
			final String coverPath = getPrimaryImagePath();
			cover1Bitmap = ImageUtilities.decodeFile(new File(coverPath));
			cover1.setImageBitmap(cover1Bitmap);

			final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			final int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

			// The intrinsic size comes from the bitmap just set and gives the aspect ratio used
			// for scaling.
			final int orgWidth = cover1.getDrawable().getIntrinsicWidth();
			final int orgHeight = cover1.getDrawable().getIntrinsicHeight();

			final TextView txtIssueDate = (TextView) detailsLayout.findViewById(R.id.label_details_issuedate);

			txtIssueDate.setText(Utilities.getInstance().dateFormatMMMMddyyyy.format(issue.issueDate));

			final TextView txtDescription = (TextView) detailsLayout.findViewById(R.id.label_details_title);
			txtDescription.setText(issue.coverTitle);

			int newWidth, newHeight;
			// In portrait the cover takes 70% of the width and keeps its aspect ratio. A 480x800
			// screen and a 600x800 image give width 336, height 800*336/600 = 448 and a top margin
			// of (480-336)/2 = 72. The arithmetic is int, so the height is already truncated
			// before Math.floor.
			if (screenWidth < screenHeight) {
				newWidth = (int) (screenWidth * 0.7);
				newHeight = (int) Math.floor(orgHeight * newWidth / orgWidth);
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(newWidth, newHeight);
				p.topMargin = (screenWidth - newWidth) / 2;
				cover1.setLayoutParams(p);

			} else {
				// In landscape the cover takes 80% of the screen height and its width follows the
				// aspect ratio: an 800x480 screen and a 600x800 image give height 384 and width
				// 600*384/800 = 288.
				newHeight = (int) (screenHeight * 0.8);
				newWidth = (int) Math.floor(orgWidth * newHeight / orgHeight);
				FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(newWidth, newHeight);
				cover1.setLayoutParams(p);
			}

		} else {
			// Two covers side by side, the article's own and its full magazine's, each with its
			// date, title, summary and action.
			int layoutID = R.layout.issue_details_two_covers_portrait;
			if (!NRApplication.getAppContext().isPortrait()) {
				layoutID = R.layout.issue_details_two_covers_landscape;
			}
			detailsLayout = (LinearLayout) inflater.inflate(layoutID,
					(ViewGroup) findViewById(R.id.issue_details_two_covers_layout));

			// Primary image
			final String coverPath = getPrimaryImagePath();
			final Bitmap primaryBitmap = ImageUtilities.decodeFile(new File(coverPath));
			cover1 = (ImageView) detailsLayout.findViewById(R.id.imgCvr1);
			cover1.setImageBitmap(primaryBitmap);

			// Size the image
			int orgHeight = primaryBitmap.getHeight();
			int orgWidth = primaryBitmap.getWidth();

			// Each cover is 40% of the app's stored screen width in portrait and 25% in landscape,
			// so 320 or 200 pixels for an 800-pixel width; the height follows the bitmap's aspect
			// ratio.
			final int screenWidth = NRApplication.getAppContext().screenWidth;
			int newWidth;
			if (NRApplication.getAppContext().isPortrait()) {
				newWidth = (int) (screenWidth * 0.4);
			} else {
				newWidth = (int) (screenWidth * 0.25);
			}
			int newHeight = (int) Math.floor(orgHeight * newWidth / orgWidth);
			FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(newWidth, newHeight);
			cover1.setLayoutParams(p);

			// Secondary image
			cover2 = (ImageView) detailsLayout.findViewById(R.id.imgCvr2);
			final String coverPathSecondary = getSecondaryImagePath();
			final Bitmap secondaryBitmap = ImageUtilities.decodeFile(new File(coverPathSecondary));
			cover2.setImageBitmap(secondaryBitmap);

			orgHeight = secondaryBitmap.getHeight();
			orgWidth = secondaryBitmap.getWidth();
			if (NRApplication.getAppContext().isPortrait()) {
				newWidth = (int) (screenWidth * 0.4);
			} else {
				newWidth = (int) (screenWidth * 0.25);
			}
			// newHeight now holds the secondary cover's height, and that value sizes both
			// right-hand text columns below, since the same params object is set on each.
			newHeight = (int) Math.floor(orgHeight * newWidth / orgWidth);
			FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(newWidth, newHeight);
			cover2.setLayoutParams(p2);

			// Text fields
			final TextView txtIssueDateMain = (TextView) detailsLayout.findViewById(R.id.label_details_issuedate);
			final TextView txtTitleMain = (TextView) detailsLayout.findViewById(R.id.label_details_title);
			final TextView txtIssueDateSecondary = (TextView) detailsLayout.findViewById(R.id.label_details_issuedate2);
			final TextView txtTitleSecondary = (TextView) detailsLayout.findViewById(R.id.label_details_title2);
			txtIssueDateMain.setText(Utilities.getInstance().dateFormatMMMMddyyyy.format(issue.issueDate));
			txtTitleMain.setText(issue.coverTitle);
			txtIssueDateSecondary.setText(Utilities.getInstance().dateFormatMMMMddyyyy
					.format(issueActualMagazine.issueDate));
			txtTitleSecondary.setText(issueActualMagazine.coverTitle);

			// Summary strings from blurbs
			final LinearLayout primaryRightSide = (LinearLayout) detailsLayout
					.findViewById(R.id.layoutRightSidePrimary);
			final LinearLayout.LayoutParams rightSideParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, newHeight);
			primaryRightSide.setLayoutParams(rightSideParams);
			final MultiLineElipseTextView txtPrimary = new MultiLineElipseTextView(this);
			final LinearLayout.LayoutParams rightsideTextParms = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			txtPrimary.setLayoutParams(rightsideTextParms);
			// Each summary is limited to four lines, with "..." marking truncated text.
			txtPrimary.setEllipsis("...");
			txtPrimary.setMaxLines(4);
			txtPrimary.setText(issue.issueDescription);
			txtPrimary.setPadding(0, 10, 0, 0);
			txtPrimary.setTextColor(Color.WHITE);
			txtPrimary.setTextSize(21);

			primaryRightSide.addView(txtPrimary);

			// right side
			final LinearLayout secondaryRightSide = (LinearLayout) detailsLayout
					.findViewById(R.id.layoutRightSideSecondary);
			secondaryRightSide.setLayoutParams(rightSideParams);

			final MultiLineElipseTextView txtSecondary = new MultiLineElipseTextView(this);
			txtSecondary.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			txtSecondary.setEllipsis("...");
			txtSecondary.setMaxLines(4);
			txtSecondary.setText(issueActualMagazine.issueDescription);
			txtSecondary.setPadding(0, 10, 0, 0);
			txtSecondary.setTextColor(Color.WHITE);
			txtSecondary.setTextSize(21);

			secondaryRightSide.addView(txtSecondary);

			// Button click handler secondary
			btnSecondary = (Button) detailsLayout.findViewById(R.id.btnReadSecondary);
			// The button disables itself before acting, so a second tap cannot start a second
			// download or purchase; the error paths and onResume enable it again.
			btnSecondary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					btnSecondary.setEnabled(false);
					buttonSecondaryClicked();
				}
			});

			// Button click handler for image secondary
			cover2.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(final View view, final MotionEvent motionEvent) {
					// Dims the cover while it is pressed and treats a lift as a tap; a cancelled
					// gesture only restores the alpha.
					switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						cover2.setAlpha(220);
						break;
					case MotionEvent.ACTION_UP:
						cover2.setAlpha(255);
						buttonSecondaryClicked();
						break;
					case MotionEvent.ACTION_CANCEL:
						cover2.setAlpha(255);
						break;
					}
					// Returning true for ACTION_DOWN is what lets this listener receive the
					// ACTION_UP that follows.
					return true;
				}
			});
		}
		// Same press feedback for the primary cover in both layouts; unlike the button, a cover
		// tap disables nothing.
		cover1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					cover1.setAlpha(220);
					break;
				case MotionEvent.ACTION_UP:
					cover1.setAlpha(255);
					buttonPrimaryClicked();
					break;
				case MotionEvent.ACTION_CANCEL:
					cover1.setAlpha(255);
					break;
				}
				return true;
			}

		});

		// Button click handler for Primary
		btnPrimary = (Button) detailsLayout.findViewById(R.id.btnReadPrimary);
		btnPrimary.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				btnPrimary.setEnabled(false);
				buttonPrimaryClicked();
			}
		});

		// Runs last because it labels btnPrimary and sizes the read badge from the cover layout
		// params set above.
		determineReadOrDownloadStatus();
	}

	/**
	 * Decides whether the primary action is Read or Download. An article counts as readable when
	 * its full magazine is downloaded or, failing that, when its downloaded article copy is; a
	 * regular issue counts as readable when it is downloaded itself. It is also called after a
	 * regular download completes, to refresh the label.
	 */
	private void determineReadOrDownloadStatus() {
		boolean showReadPrimary = false;

		if (issue.isEbsco) {
			if (issueActualMagazine != null && issueActualMagazine.isDownloaded) {
				showReadPrimary = true;
			} else {
				if (downloadedEbscoIssue != null) {
					showReadPrimary = downloadedEbscoIssue.isDownloaded;
				}
			}
		} else {
			showReadPrimary = issue.isDownloaded;
		}

		final ImageView readLabelPrimary = (ImageView) detailsLayout.findViewById(R.id.imgReadInShelf);
		final Button btnRead = (Button) detailsLayout.findViewById(R.id.btnReadPrimary);

		if (showReadPrimary) {
			btnRead.setText("Read");
			readLabelPrimary.setVisibility(View.VISIBLE);
			// In the two-cover layout the badge is stretched to the cover width at its 109:25
			// shape: a 320-pixel cover gives a height of (int)(320*25/109) = 73.
			if (showBothImages) {
				cover1 = (ImageView) detailsLayout.findViewById(R.id.imgCvr1);
				final int newWidth = cover1.getLayoutParams().width;
				final float w = 109; // intrinsicReadLabelPrimaryWidth;
				final float h = 25; // intrinsicReadLabelPrimaryHeight;
				final float ratio = h / w;
				final int newHeight = (int) (newWidth * ratio);

				final FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(newWidth, newHeight,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
				p.bottomMargin = 10;
				p.rightMargin = 2; // Note: this depends on the image,
				readLabelPrimary.setLayoutParams(p);
			}
		} else {
			btnRead.setText("Download");
			readLabelPrimary.setVisibility(View.GONE);
		}

	}

	/**
	 * Only articles can show two covers. A purchase is needed when there is no downloaded article
	 * copy, the full magazine is not downloaded, and the article is neither bought nor covered by
	 * a subscription. Two covers appear when the article is dated after the fixed cutoff parsed
	 * below and its full magazine exists but is not yet downloaded.
	 */
	private void calcShowBothImagesAndEbscoPurchase() {
		showBothImages = false;
		try {
			if (issue.isEbsco) {
				ebscoPurchaseIsRequired = (downloadedEbscoIssue == null)
						&& (issueActualMagazine == null || !issueActualMagazine.isDownloaded)
						&& (!issue.getIsPurchasedOrValidThroughSub());
				if (issue.issueDate.getTime() > Utilities.getInstance().yyyyDashMMDashdd.parse("2005-01-01").getTime()) {
					if (issueActualMagazine != null && !issueActualMagazine.isDownloaded) {
						showBothImages = true;
					}
				}
			}
		} catch (final ParseException e) {
			// Only the constant date string can fail to parse here; showBothImages then stays
			// false, which gives the single-cover layout.
			e.printStackTrace();
		}
	}

	/**
	 * Picks the image for the primary slot. For an article: page 1 of a downloaded article copy;
	 * otherwise, when the full magazine is downloaded, the page found from the article's cover
	 * title or the magazine's own cover; otherwise the article's sample cover. A regular issue
	 * always uses its large cover.
	 */
	private String getPrimaryImagePath() {
		String imagePath;
		if (issue.isEbsco) {
			if (downloadedEbscoIssue != null) {
				imagePath = downloadedEbscoIssue.getPDFImageFilePath(1);
			} else {
				if (issueActualMagazine != null && issueActualMagazine.isDownloaded) {
					final int pageNum = issueActualMagazine.getPageNumberFromTitle(issue.coverTitle);
					if (NRConstants.usePDFIssues()) {
						imagePath = issueActualMagazine.getPDFImageFilePath(pageNum);

					} else {
						if (showBothImages && !NRConstants.isRetina()) {
							imagePath = issueActualMagazine.getLocalCoverPathSmall();
						} else {
							imagePath = issueActualMagazine.getLocalCoverPathLarge();
						}
					}
				} else {
					imagePath = issue.getLocalCoverPathLargeEbscoSample();
				}
			}
		} else {
			imagePath = issue.getLocalCoverPathLarge();
		}
		return imagePath;
	}

	/**
	 * The secondary slot shows the full magazine's cover, at full size when PDF issues or a
	 * high-density screen are in use and small otherwise.
	 */
	private String getSecondaryImagePath() {
		String imagePath;
		if (NRConstants.usePDFIssues() || NRConstants.isRetina()) {
			imagePath = issue.getActualMagazineLocalCoverPath();

		} else {
			imagePath = issue.getActualMagazineLocalCoverPathSmall();
		}
		return imagePath;
	}

	/**
	 * If the actual magazine is purchased or subscribed, download it; otherwise show the purchase options.
	 */
	private void buttonSecondaryClicked() {
		// Only reachable from the two-cover layout, where issueActualMagazine is known to be
		// non-null.
		if (issueActualMagazine.getIsPurchasedOrValidThroughSub()) {
			final boolean networkAvail = Utilities.isNetworkAvailable();
			if (!networkAvail) {
				final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
						.setMessage("Network connectivity is required to download issues.").create();
				alertDialog.show();
				// The click handler disabled the button, so it must be enabled again when no
				// download starts.
				btnSecondary.setEnabled(true);
			} else {
				final DownloadIssueTask t = new DownloadIssueTask(this);
				// currentIssue must be set before execute: the task's before step builds the
				// dialog from it, and its background step picks the downloader from it.
				IssueDownloader.getInstance().currentIssue = issueActualMagazine;
				t.execute();
			}
		} else {
			showPurchaseOptions(issueActualMagazine);
		}

	}

	private void loadIssue(final Issue iss) {
		loadIssue(iss, null);
	}

	/**
	 * Opens the reader, passing the article id for an article or the date string otherwise, the
	 * same extras getIssueFromIntent reads. A non-empty articleTitle is passed along, for example
	 * to open a full magazine at the article this screen was showing.
	 */
	private void loadIssue(final Issue iss, final String articleTitle) {
		AnalyticsLogger.getInstance().logIssueOrArticleOpened(iss);

		final Intent intent = new Intent(this, ArticleActivity.class);
		if (iss.isEbsco) {
			intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, iss.articleInfoID);
		} else {
			intent.putExtra(NRConstants.EXTRA_DATE_STRING, iss.dateString);
		}
		if (articleTitle != null && !articleTitle.equals("")) {
			intent.putExtra(NRConstants.EXTRA_ARTICLE_TITLE, articleTitle);
		}

		// Resets the shared page index so the reader opens at its first page.
		NRApplication.getAppContext().currentArticlePageForRotation = 0; // load the
																	// first page

		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		// This screen closes, so the reader does not return here.
		finish();
	}

	/**
	 * If issue is purchased or subscribed then if downloaded then read if not downloaded, download it if not purchased
	 * say so when clicked
	 */
	private void buttonPrimaryClicked() {
		// Primary action for an article, in this order: read the downloaded full magazine at this
		// article; else read the downloaded article copy; else require a network, then either buy
		// the article or download it.
		if (issue.isEbsco) {
			if (issueActualMagazine != null && issueActualMagazine.isDownloaded) {

				loadIssue(issueActualMagazine, issue.coverTitle);
				finish();

			} else {
				if (downloadedEbscoIssue != null && downloadedEbscoIssue.isDownloaded) {
					loadIssue(downloadedEbscoIssue);
					finish();
				} else {
					final boolean networkAvail = Utilities.isNetworkAvailable();
					if (!networkAvail) {
						final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
								.setMessage("Network connectivity is required to download issues.").create();
						alertDialog.show();
						btnPrimary.setEnabled(true);
					} else {

						// Buys through in-app billing only when a purchase is required and this
						// article has not yet been bought that way. MyPurchaseObserver sets
						// isPurchasedThroughiTunes after a purchase, so the repeat call from
						// LogPurchaseTask skips this branch and downloads.
						if (!issue.isPurchasedThroughiTunes && ebscoPurchaseIsRequired) {
							// The handler is created here on the UI thread, so the observer's
							// callbacks are delivered on it.
							mHandler = new Handler();
							mPurchaseObserver = new MyPurchaseObserver(mHandler);
							ResponseHandler.register(mPurchaseObserver);
							mBillingService = new BillingService();
							mBillingService.setContext(this);

							// Check if billing is supported.
							if (!mBillingService.checkBillingSupported()) {
								showDialog(1);
							}
							// Inside this branch issue.isEbsco is always true, so the product id
							// is always replaced by the single-article id, and by the test id when
							// test purchases are on.
							String productID = issue.getProductID();
							if (issue.isEbsco) {
								productID = "single_article";
							}
							if (NRConstants.useTestPurchases()) {
								productID = "android.test.purchased";
							}
							if (!mBillingService.requestPurchase(productID, null)) {
								showDialog(2);
							}
						} else {
							final DownloadIssueTask t = new DownloadIssueTask(this);
							// Only EbscoDownloader's currentIssue is set here; the task takes the
							// article download only while IssueDownloader's currentIssue is null.
							EbscoDownloader.getInstance().currentIssue = issue;
							t.execute();
						}
					}
				}
			}

		} else {
			// purchased CHECK
			final boolean isPurchOrValid = issue.getIsPurchasedOrValidThroughSub();

			// A regular issue that is neither downloaded nor bought goes to the purchase screens.
			// A downloaded one opens even without a network. A bought one that is not downloaded
			// is downloaded.
			if (!issue.isDownloaded && !isPurchOrValid) {
				showPurchaseOptions(issue);
			} else if (issue.isDownloaded) {
				loadIssue(issue);
				finish();
			} else {

				final boolean networkAvail = Utilities.isNetworkAvailable();
				if (!networkAvail) {
					final AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Error")
							.setMessage("Network connectivity is required to download issues.").create();
					alertDialog.show();
					btnPrimary.setEnabled(true);
				} else {
					final DownloadIssueTask t = new DownloadIssueTask(this);
					IssueDownloader.getInstance().currentIssue = issue;
					t.execute();
				}
			}
		}

	}

	/**
	 * Opens the logged-in or logged-out account screen for an issue, passing the same identifying
	 * extras that getIssueFromIntent reads; the result comes back through onActivityResult.
	 */
	private void showPurchaseOptions(final Issue iss) {

		Intent intent;
		if (Preferences.getInstance().userIsLoggedIn()) {
			intent = new Intent(this, AccountLoggedInActivity.class);
		} else {
			intent = new Intent(this, AccountNotLoggedInActivity.class);
		}
		if (iss.isEbsco) {
			intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, iss.articleInfoID);
		} else {
			intent.putExtra(NRConstants.EXTRA_DATE_STRING, iss.dateString);
		}

		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);

		if (resultCode == RESULT_OK) {
			// The extra defaults to -1 when absent, so only a positive value from the account
			// screens starts a download of the issue named in the returned intent.
			final int purchaseOccurred = data.getIntExtra("nr.extra.purchaseoccured_download_issue", -1);
			if (purchaseOccurred > 0) {

				final Issue iss = getIssueFromIntent(data);

				final DownloadIssueTask t = new DownloadIssueTask(this);
				// This path always sets IssueDownloader's currentIssue, so the task uses the
				// regular issue downloader even for an article.
				IssueDownloader.getInstance().currentIssue = iss;
				t.execute();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.shelves, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Invoked when the user selects an item on the Action Bar.
	 * 
	 * @param featureId
	 *            Identifies the menu
	 * @param item
	 *            Identifies the menu item that was selected
	 */
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.menu_item_account:
			onAccountShow();
			handled = true;
			break;
		case R.id.menu_item_recent_issues:
			onFilterIssues("Recent Issues");
			handled = true;
			break;
		case R.id.menu_item_my_articles:
			onFilterArticles();
			handled = true;
			break;
		case R.id.menu_item_downloaded_issues:
			onFilterIssues("Downloaded Issues");
			handled = true;
			break;
		case R.id.menu_item_issues_by_year:
			onIssueByYear();
			handled = true;
			break;
		default:
			// Items not listed fall back to the base class handling.
			handled = super.onMenuItemSelected(featureId, item);
			break;
		}
		return handled;
	}

	private void onAccountShow() {
		Intent intent;
		if (Preferences.getInstance().userIsLoggedIn()) {
			intent = new Intent(this, AccountLoggedInActivity.class);
		} else {
			intent = new Intent(this, AccountNotLoggedInActivity.class);
		}

		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	private void onFilterArticles() {
		final Intent intent = new Intent(this, FilterArticlesActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	private void onIssueByYear() {
		final Intent intent = new Intent(this, IssuesByYearActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	/**
	 * Sets and applies the shared IssueList filter, returns the filter string to the calling
	 * screen with RESULT_OK, and closes.
	 */
	private void onFilterIssues(final String filterString) {
		final Intent i = new Intent();
		IssueList.getInstance().filterString = filterString;
		IssueList.getInstance().filterByFilterCriteria();
		i.putExtra(NRConstants.EXTRA_FILTER_STRING, IssueList.getInstance().filterString);
		setResult(RESULT_OK, i);
		finish();

	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// The search key opens article search; the event is still passed on to the base class.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			loadEbscoSearch();
		}

		return super.onKeyUp(keyCode, event);
	}

	private void loadEbscoSearch() {
		final Intent intent = new Intent(this, EbscoSearchActivity.class);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();
	}

	/**
	 * Restarts this screen for the same article, so onCreate recomputes the lookups, layout and
	 * labels with the newly downloaded copy.
	 */
	private void reloadEbscoScreenAfterDownload() {
		final Intent intent = new Intent(this, IssueDetailsActivity.class);
		intent.putExtra(NRConstants.EXTRA_ARTICLE_INFO_ID, issue.articleInfoID);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		finish();

	}

	/**
	 * Creates the shared progress dialog and starts a polling thread. With an issue download in
	 * IssueDownloader, the dialog shows a bar from 0 to 100; otherwise, as for an article
	 * download, it is indeterminate with an article message. Each call starts a new polling
	 * thread.
	 */
	public void showDownloadProgress() {
		NRApplication.getAppContext().progress = new ProgressDialog(this);
		if (IssueDownloader.getInstance().currentIssue == null) {
			NRApplication.getAppContext().progress.setIndeterminate(true);
		} else {
			NRApplication.getAppContext().progress.setIndeterminate(false);
			NRApplication.getAppContext().progress.setProgress(1);

			NRApplication.getAppContext().progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			NRApplication.getAppContext().progress.setMax(100);
		}
		NRApplication.getAppContext().progress.setCancelable(false);
		NRApplication.getAppContext().progress.setTitle(R.string.app_name);
		if (IssueDownloader.getInstance().currentIssue == null) {
			NRApplication.getAppContext().progress.setMessage("Downloading article.");
		} else {
			NRApplication.getAppContext().progress.setMessage("Downloading issue.");
		}
		NRApplication.getAppContext().progress.show();

		// Polls the downloaders and pushes issue progress to the dialog until no download is active
		final Thread downloadThread = new Thread(new Runnable() {

			// Polls every 500 ms. While IssueDownloader has a current issue, it posts a progress
			// update. While only EbscoDownloader has one, it keeps looping without updates. When
			// both are null, the thread ends.
			public void run() {
				boolean continueUpdating = true;
				while (continueUpdating) {
					try {
						Thread.sleep(500);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}

					if (IssueDownloader.getInstance().currentIssue == null) {
						if (EbscoDownloader.getInstance().currentIssue == null) {
							continueUpdating = false;
						} else {
							continueUpdating = true;
						}
					} else {

						progressHandler.sendMessage(progressHandler.obtainMessage());
						if (IssueDownloader.getInstance().currentIssue != null) {
							continueUpdating = true;
						} else {
							continueUpdating = false;
						}
					}
				}

			}
		});
		downloadThread.start();
	}

	/**
	 * Runs one download in the background, using the shared progress dialog instead of the task's
	 * own. Callers first set the target in one downloader's currentIssue. The background step
	 * returns which downloader it used, and the after step checks that downloader's success flag
	 * and updates the screen.
	 */
	private class DownloadIssueTask extends BetterAsyncTask<String, Void, String> {
		/** The tag used to log to adb console. **/
		private static final String	TAG			= "ParseIssuesFromLocalFileTask";
		int							mProgress	= 0;

		public DownloadIssueTask(final Context context) {
			super(context);
			disableDialog();
		}

		@Override
		protected void before(final Context context) {
			// Runs on the UI thread before the background step, so currentIssue is already set
			// when the dialog chooses its style.
			showDownloadProgress();
		}

		@Override
		protected String doCheckedInBackground(final Context context, final String... params) {
			String result;
			// A null IssueDownloader currentIssue means the target is in EbscoDownloader.
			if (IssueDownloader.getInstance().currentIssue == null) {
				EbscoDownloader.getInstance().downloadIssue(EbscoDownloader.getInstance().currentIssue);
				result = "ebsco";
			} else {
				IssueDownloader.getInstance().downloadIssue(IssueDownloader.getInstance().currentIssue);
				result = "regular issue";
			}

			return result;
		}

		@Override
		protected void after(final Context context, final String ret) {
			Log.d(TAG, "Task Completed");
			NRApplication.getAppContext().progress.dismiss();
			// Any result other than "ebsco", including "error" from handleError, is judged by
			// IssueDownloader's success flag.
			final boolean isEbsco = ret.equals("ebsco");

			if ((isEbsco && !EbscoDownloader.getInstance().downloadSuccessful)
					|| (!isEbsco && !IssueDownloader.getInstance().downloadSuccessful)) {
				// Clearing the issue download target keeps onCreate and onResume from showing the
				// dialog again, and lets the polling thread end once no article download is active
				// either.
				IssueDownloader.getInstance().currentIssue = null;
				final AlertDialog alertDialog = new AlertDialog.Builder(IssueDetailsActivity.this).setTitle("Error")
						.setMessage("Download error.").create();
				alertDialog.show();
			} else {
				// Refreshes both lookups, because the download may have just added the article
				// copy or the full magazine.
				downloadedEbscoIssue = IssueList.getInstance().getEbscoIssueByArticleID(issue.articleInfoID);
				issueActualMagazine = IssueList.getInstance().getIssueByDateString(issue.dateString);
				// An article whose full magazine is now downloaded opens straight at the article.
				// Other articles reload this screen. A regular issue just refreshes its
				// Read/Download label.
				if (issue.isEbsco && issueActualMagazine != null && issueActualMagazine.isDownloaded) {

					loadIssue(issueActualMagazine, issue.coverTitle);
				} else {
					if (issue.isEbsco) {
						reloadEbscoScreenAfterDownload();
					} else {
						determineReadOrDownloadStatus();
					}
				}
			}
			if (btnSecondary != null) {
				btnSecondary.setEnabled(true);
			}
			if (btnPrimary != null) {
				btnPrimary.setEnabled(true);
			}
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
			NRApplication.getAppContext().progress.dismiss();
		}

		@Override
		protected void handleError(final Context context, final Exception e) {
			e.printStackTrace();
			// Marking the issue download as failed and passing "error" sends after down its
			// failure branch, so the dialog is dismissed, the alert is shown and the buttons are
			// enabled again.
			IssueDownloader.getInstance().downloadSuccessful = false;
			after(context, "error");
		}
	}

	/**
	 * Records a completed in-app purchase in the background behind its own indeterminate dialog,
	 * then repeats the primary action; issue must be set before execute.
	 */
	private class LogPurchaseTask extends BetterAsyncTask<String, Void, String> {
		/** The tag used to log to adb console. **/
		private static final String	TAG	= "LogPurchaseTask";

		public Issue				issue;

		private ProgressDialog		progress;

		public LogPurchaseTask(final Context context) {
			super(context);
			disableDialog();
		}

		@Override
		protected void before(final Context context) {
			progress = new ProgressDialog(context);
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setTitle(R.string.app_name);
			progress.setMessage("Purchase successful, saving your purchase");
			progress.show();
		}

		@Override
		protected String doCheckedInBackground(final Context context, final String... params) {
			final String returnValue = "hi";
			IssueDownloader.getInstance().logPurchase(issue);
			return returnValue;
		}

		@Override
		protected void after(final Context context, final String ret) {
			Log.d(TAG, "Task Completed");
			progress.dismiss();
			// Runs the primary action again; because the purchase set isPurchasedThroughiTunes, it
			// now downloads instead of buying.
			buttonPrimaryClicked();
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
			progress.dismiss();
		}

		@Override
		protected void handleError(final Context context, final Exception e) {
			e.printStackTrace();
			// On failure the dialog is closed and the primary action is not repeated.
			progress.dismiss();
		}
	}

	/**
	 * Receives in-app billing callbacks for purchases started from buttonPrimaryClicked, on the
	 * handler passed in.
	 */
	private class MyPurchaseObserver extends PurchaseObserver {
		public MyPurchaseObserver(final Handler handler) {
			super(IssueDetailsActivity.this, handler);
		}

		@Override
		public void onBillingSupported(final boolean supported) {
			if (!supported) {
				IssueDetailsActivity.this.showDialog(2);
			}

		}

		@Override
		public void onPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
				final int quantity, final long purchaseTime, final String developerPayload) {
			if (developerPayload != null) {
				Log.d("Purchase", purchaseState + "\n\t" + developerPayload);
			}

			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				Log.d("Purchased!", purchaseState + "\n\t" + developerPayload + "\n\t" + itemId);
				// Records the issue's product id as purchased in preferences and flags the issue,
				// then logs the purchase through LogPurchaseTask.
				final String productID = issue.getProductID();
				final Preferences p = Preferences.getInstance();
				p.setProductIDAsPurchased(productID);
				issue.isPurchasedThroughiTunes = true;

				final LogPurchaseTask t = new LogPurchaseTask(IssueDetailsActivity.this);
				t.issue = issue;
				t.execute();

			} else if (purchaseState == Consts.PurchaseState.CANCELED) {
				// A cancelled purchase only shows an alert.
				final AlertDialog alertDialog = new AlertDialog.Builder(IssueDetailsActivity.this).setTitle("Canceled")
						.setMessage("Purchase canceled.").create();
				alertDialog.show();
			}
		}

		@Override
		public void onRequestPurchaseResponse(final BillingService.RequestPurchase request,
				final Consts.ResponseCode responseCode) {
			// Only a successful send is logged; other response codes are ignored here.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.i(TAG, "purchase was successfully sent to server");
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			}
		}

		@Override
		public void onRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
				final Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
			}

		}

	}
}
