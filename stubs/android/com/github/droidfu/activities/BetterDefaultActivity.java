package com.github.droidfu.activities;

import android.app.Activity;

/**
 * Stand-in for the droid-fu library's activity base class: a plain Activity.
 */
public class BetterDefaultActivity extends Activity {
}
