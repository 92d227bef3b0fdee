package com.valredor.nr.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Whether a barcode scanner app answers the scan intent.
 */
public class ScanIntent {
	public static boolean isInstalled(Context context) {
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
