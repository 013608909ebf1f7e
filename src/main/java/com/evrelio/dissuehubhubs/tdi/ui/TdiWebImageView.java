/*
 * Shows an issue cover. It decodes the copy kept in the app's files when it can, and otherwise
 * starts a CoverTask that downloads the url to that copy and then shows it. Each new setImageUrl
 * cancels the view's previous task, so a reused view never ends up with an earlier cover.
 */
package com.evrelio.dissuehubhubs.tdi.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows an issue cover from its copy in the app's files, downloading the copy first when there is
 * none.
 */
public class TdiWebImageView extends ImageView {

	/**
	 * True once a cover bitmap is shown. A placeholder does not count, and the flag is reset for
	 * each new url.
	 */
	private boolean imageSet = false;
	private CoverTask task;

	public TdiWebImageView(Context context) {
		super(context);
	}

	public TdiWebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TdiWebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Boolean imageSet() {
		return imageSet;
	}

	public void setPlaceholderImage(int resid) {
		// A placeholder never replaces a cover that is already shown.
		if (!imageSet) {
			setImageResource(resid);
		}
	}

	/**
	 * @param localPath where the copy is kept, relative to the app's files folder
	 */
	public void setImageUrl(String url, String localPath) {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		File local = new File(getContext().getFilesDir(), localPath);
		imageSet = false;
		// A copy that exists but does not decode is downloaded again and overwritten.
		if (!local.exists() || !show(local)) {
			task = new CoverTask(local);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		}
	}

	private boolean show(File local) {
		Bitmap bitmap = BitmapFactory.decodeFile(local.getPath());
		if (bitmap != null) {
			setImageBitmap(bitmap);
			imageSet = true;
		}
		return imageSet;
	}

	private class CoverTask extends AsyncTask<String, Void, Boolean> {
		private final File local;

		CoverTask(File local) {
			this.local = local;
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			// Bytes go to a .part file first, so a cut-off download is never taken for a finished
			// cover.
			File part = new File(local.getPath() + ".part");
			part.getParentFile().mkdirs();
			try {
				InputStream in = new URL(urls[0]).openStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					for (int read; (read = in.read(buffer)) != -1;) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
				// The rename makes the cover appear whole; if the rename fails, the result is
				// false and nothing is shown.
				return part.renameTo(local);
			} catch (IOException e) {
				Log.d("TdiWebImageView", "Cover " + urls[0] + " could not be downloaded: " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean downloaded) {
			// A task cancelled by a newer setImageUrl must not show its cover.
			if (downloaded && !isCancelled()) {
				show(local);
			}
		}
	}
}
