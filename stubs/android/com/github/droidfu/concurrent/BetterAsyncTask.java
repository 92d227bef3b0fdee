package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Stand-in for the droid-fu library's task: before() runs on the main thread first,
 * doCheckedInBackground() off it, then after() with its result on the main thread, or
 * handleError() when it threw. It shows no dialog of its own.
 */
public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private final Context context;
    private Exception error;

    public BetterAsyncTask(Context context) {
        this.context = context;
    }

    public void disableDialog() {
    }

    protected void before(Context context) {
    }

    protected abstract ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception;

    protected abstract void after(Context context, ReturnT result);

    protected abstract void handleError(Context context, Exception error);

    @Override
    protected final void onPreExecute() {
        before(context);
    }

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return doCheckedInBackground(context, params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(ReturnT result) {
        if (error != null) {
            handleError(context, error);
        } else {
            after(context, result);
        }
    }
}
