/*
 * Activity whose two buttons and text output are wired to background tasks. The save button runs a
 * web task that downloads an issue feed to a local file and has IssueList parse it, showing a
 * progress dialog throughout. The delete button runs a task that, like the insert task, shows a
 * dialog, does no background work and then chains to a select task that writes a fixed header into
 * the output view. The input field's text is kept across instance-state saves.
 */
package com.valredor.nr.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.github.droidfu.concurrent.BetterAsyncTask;
import com.valredor.nr.R;
import com.valredor.nr.biz.IssueList;
import com.valredor.nr.util.DataHelper;

public class ValreDorActivity extends Activity {
	/**
	 * Bundle key for the input field's text across state saves.
	 */
	private static final String NAME = "NAME";
	private EditText input;
	private TextView output;
	private Button saveButton;
	private Button deleteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("NRAppliction!","onCreate");
		super.onCreate(savedInstanceState);

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// urlString must be set before execute(), since the task reads this field and not
				// its params.
				GetFromWebTask t = new GetFromWebTask(ValreDorActivity.this);
				t.urlString = "http://www.magazine.example/nrd/iphone.php";
				t.execute();
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends by running SelectDataTask, which refreshes the output text.
				new DeleteDataTask().execute();

			}
		});
	}

	private static final int MENU_MANAGE = 0;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_MANAGE, 1, "Manage Database")
		.setIcon(android.R.drawable.ic_menu_manage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MANAGE:
			// Returns true so the item counts as handled; nothing else happens on selection.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("NRAppliction!","onSaveInstanceState");
		// Empty text is not saved, so on restore getString gives null and the field is left
		// unchanged.
		if (input.getText().toString() != null
				&& input.getText().toString().length() > 0) {
			outState.putString(NAME, input.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		Log.d("NRAppliction!","onRestoreInstanceState");
		super.onRestoreInstanceState(savedState);

		String name = savedState.getString(NAME);
		if (name != null) {
			input.setText(name);
		}
	}

	/**
	 * Shows its dialog before the background step and dismisses it, if still showing, before
	 * putting the result in the output view; the result is only the header line.
	 */
	private class SelectDataTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(
				ValreDorActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Selecting data...");
			this.dialog.show();
		}

		@Override
		protected String doInBackground(final String... args) {
			StringBuilder sb = new StringBuilder();
			sb.append("Names in database:\n");

			return sb.toString();
		}

		@Override
		protected void onPostExecute(final String result) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			output.setText(result);
		}
	}

	private class InsertDataTask extends AsyncTask<String, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				ValreDorActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Inserting data...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			// Inserting refreshes the listing the same way deleting does.
			new SelectDataTask().execute();
		}
	}

	private class DeleteDataTask extends AsyncTask<String, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(
				ValreDorActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Deleting data...");
			this.dialog.show();
		}

		@Override
		protected Void doInBackground(final String... args) {
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			new SelectDataTask().execute();
		}
	}


	/**
	 * Task whose before runs on the UI thread and doCheckedInBackground on a worker, followed by
	 * after on success or handleError if the background step threw.
	 */
	private class GetFromWebTask extends BetterAsyncTask<String, Void, String> {
		private static final String TAG = "GetFromWebTask";
		private ProgressDialog progress;  
		private String urlString;

		public GetFromWebTask(Context context) {
			super(context);
			// Turns off the base class's own dialog so that only this task's progress dialog
			// appears.
			disableDialog();
			progress = new ProgressDialog(context);
		}

		@Override
		protected void before(Context context) {
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			progress.setTitle(R.string.app_name);
			progress.setMessage("Loading from web...");
			progress.show();
		}

		@Override
		protected String doCheckedInBackground(Context context,
				String... params) {

			String returnValue = "hi";

			String dataPath = "Issues.xml";
			// Downloads the feed to Issues.xml, then the IssueList singleton parses the issues
			// from that file; after does not use the returned string.
			DataHelper.downloadURLToPath(urlString,dataPath);
			IssueList issueList = IssueList.getInstance();
			issueList.parseIssuesFromFile();

			return returnValue;
		}

		@Override
		protected void after(Context context, String ret) {
			Log.d(TAG, "Task Completed");
			// The dialog is dismissed on each ending: completion here, and cancellation and error
			// below.
			progress.dismiss();
		}

		@Override
		protected void onCancelled() {
			Log.d(TAG, "Task Cancelled");
			progress.dismiss();
		}

		@Override
		protected void handleError(Context context, Exception e) {
			e.printStackTrace();
			progress.dismiss();
		}
	}
}
