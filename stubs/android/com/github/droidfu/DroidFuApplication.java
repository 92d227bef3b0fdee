package com.github.droidfu;

import android.app.Application;

/**
 * Stand-in for the droid-fu library's application base class: a plain Application.
 */
public class DroidFuApplication extends Application {
}
