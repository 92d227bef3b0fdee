package com.valredor.nr.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.valredor.nr.activities.CoverImageView;

import java.io.File;

/**
 * Shows covers: from memory or the saved file when there is one, else downloaded to the local
 * path off the main thread and shown if the view still carries that url as its tag.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final String url, final Activity activity, final CoverImageView imageView, final String localPath) {
		Bitmap bitmap = load(localPath);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				DataHelper.downloadURLToPath(url, localPath);
				final Bitmap downloaded = load(localPath);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (downloaded != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(downloaded);
						}
					}
				});
			}
		}).start();
	}

	private Bitmap load(String localPath) {
		synchronized (ImageUtilities.coverCache) {
			Bitmap bitmap = ImageUtilities.coverCache.get(localPath);
			if (bitmap == null) {
				bitmap = ImageUtilities.decodeFile(new File(localPath));
				if (bitmap != null) {
					ImageUtilities.coverCache.put(localPath, bitmap);
				}
			}
			return bitmap;
		}
	}
}
