package com.valredor.nr.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;

/**
 * Decodes image files, and holds the covers that ImageLoader keeps in memory.
 */
public class ImageUtilities {
	static final HashMap<String, Bitmap> coverCache = new HashMap<String, Bitmap>();

	/** The file's bitmap, or null when there is no such file. */
	public static Bitmap decodeFile(File file) {
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static void cleanupCache() {
		synchronized (coverCache) {
			coverCache.clear();
		}
	}
}
