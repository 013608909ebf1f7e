/*
 * Tracks one issue's download through NOTSTARTED, DOWNLOADING, PAUSED and DOWNLOADED, and shows it
 * in whichever grid cell last registered through updateViews. startDownloading runs a DownloadTask
 * that fetches the zip to a file beside the issue folder, resuming from its length with an HTTP
 * Range request, then unpacks it into storageFolder. Pausing or deleting cancels the task. State
 * and progress are serialized with the controller, while the task and views are transient, so
 * views must be registered again after a restore.
 */
package com.evrelio.dissuehubhubs.tdi;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.content.AppDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One issue of a publication: its archive at url (a zip holding index.html and its pages) is
 * downloaded into the app's files and unpacked there. The cover is the png beside the archive.
 */
public class TdiIssue implements Serializable {

	private static final long serialVersionUID = 2975348409457812094L;

	public enum DOWNLOAD_STATE {
		NOTSTARTED, DOWNLOADING, PAUSED, DOWNLOADED
	}

	public String title;
	public Date date;
	public String url;
	public String publicationName;
	public int color;
	public DOWNLOAD_STATE downloadState = DOWNLOAD_STATE.NOTSTARTED;
	/**
	 * Percent of the archive received, from 0 to 100, as last reported by the task.
	 */
	public int progress = 0;
	/** The cover's copy, relative to the app's files folder. */
	public String localImagePath;

	/**
	 * At most one task per issue: set while a download runs and cleared when it ends or is
	 * cancelled.
	 */
	private transient DownloadTask task;
	private transient ProgressBar progressView;
	private transient TextView labelView;

	public TdiIssue(String name, Date date, String url, String pubName, String color) {
		this.title = name;
		this.date = date;
		this.url = url;
		this.publicationName = pubName;
		// Color.parseColor throws on a colour it cannot read, so such an issue is never built.
		this.color = Color.parseColor(color);
		this.localImagePath = "covers/" + folderName() + ".png";
	}

	public int getColor() {
		return color;
	}

	public String getDate() {
		// Day, full English month name and year.
		return new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(date);
	}

	public URI getImageURI() {
		// Only a trailing .zip is replaced, so a url that does not end in .zip is used for the
		// cover unchanged.
		return URI.create(url.replaceAll("\\.zip$", ".png"));
	}

	/** The folder that holds the unpacked issue. */
	public File storageFolder(Context context) {
		return new File(new File(context.getFilesDir(), "issues"), folderName());
	}

	private String folderName() {
		// Every character except ASCII letters and digits becomes _, so publication "Art Week"
		// with title "No. 5" gives Art_Week_No__5.
		return (publicationName + "_" + title).replaceAll("[^A-Za-z0-9]", "_");
	}

	/**
	 * Registers the cell that shows this issue, so progress and state changes appear in it.
	 */
	public void updateViews(View cell, ProgressBar progress, TextView label) {
		// The cell itself is not kept; only the bar and the label are updated later.
		progressView = progress;
		labelView = label;
		showState();
	}

	public void startDownloading(Context context) {
		downloadState = DOWNLOAD_STATE.DOWNLOADING;
		showState();
		task = new DownloadTask(storageFolder(context));
		// The thread pool lets several issues download at once instead of queueing behind
		// AsyncTask's serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Stops the download; startDownloading goes on from the bytes already stored. */
	public void pauseDownloading() {
		if (task != null) {
			// cancel(true) interrupts the transfer, but the partial zip stays on disk, which lets
			// the next start resume from its length. A cancelled AsyncTask never calls
			// onPostExecute, so the PAUSED state set here stands and no failure toast appears.
			task.cancel(true);
			task = null;
		}
		downloadState = DOWNLOAD_STATE.PAUSED;
		showState();
	}

	public void deleteStoredFiles() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		// Needs AppDetails.appContext set. It removes the unpacked folder and any partial archive,
		// so the next download starts from zero.
		File folder = storageFolder(AppDetails.appContext);
		delete(folder);
		new File(folder.getPath() + ".zip").delete();
		downloadState = DOWNLOAD_STATE.NOTSTARTED;
		progress = 0;
		showState();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	private void showState() {
		// There is nothing to update until a cell registers, for example right after a restore.
		if (progressView == null || labelView == null) {
			return;
		}
		if (downloadState == DOWNLOAD_STATE.DOWNLOADING) {
			labelView.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(progress);
		} else {
			progressView.setVisibility(View.INVISIBLE);
			labelView.setVisibility(View.VISIBLE);
			labelView.setText(downloadState == DOWNLOAD_STATE.PAUSED ? "Paused" : getDate());
		}
	}

	// A download cut off by the end of the app goes on as a paused one
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Transient fields come back null, so the task is gone and views must be registered again
		// before any state shows.
		in.defaultReadObject();
		if (downloadState == DOWNLOAD_STATE.DOWNLOADING) {
			downloadState = DOWNLOAD_STATE.PAUSED;
		}
	}

	private class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		private final File folder;

		DownloadTask(File folder) {
			this.folder = folder;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			File archive = new File(folder.getPath() + ".zip");
			// The archive sits beside the issue folder, and its parent folders may not exist on
			// the first download.
			archive.getParentFile().mkdirs();
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				// Bytes already on disk from a paused download set where the Range starts.
				long done = archive.length();
				if (done > 0) {
					connection.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int status = connection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
					Log.e("TdiIssue", "Download of " + url + " failed: " + status);
					return false;
				}
				if (status == HttpURLConnection.HTTP_OK) {
					// A 200 means the server sent the whole file despite the Range, so counting
					// starts over from zero. The append flag below is then false, so the file is
					// overwritten.
					done = 0;
				}
				// Total is the remaining length plus the stored bytes: 300 stored and 700 sent
				// give 1000, and after 200 more, progress is 100 * 500 / 1000 = 50. done is a
				// long, so the product does not overflow for large files.
				long total = done + connection.getContentLength();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(archive, done > 0);
				try {
					byte[] buffer = new byte[1024];
					int read;
					// Cancellation is checked before each read, so a pause stops within one
					// buffer.
					while (!isCancelled() && (read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						done += read;
						publishProgress((int) (100 * done / total));
					}
				} finally {
					out.close();
					in.close();
				}
				// A cancelled transfer keeps its partial zip and is not unpacked.
				if (isCancelled()) {
					return false;
				}
				unpack(archive, folder);
				// The zip is removed only after unpacking has succeeded.
				archive.delete();
				return true;
			} catch (IOException e) {
				Log.e("TdiIssue", "Download of " + url + " failed: " + e);
				return false;
			}
		}

		private void unpack(File archive, File folder) throws IOException {
			ZipInputStream zip = new ZipInputStream(new FileInputStream(archive));
			try {
				byte[] buffer = new byte[8192];
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					// Entry paths keep their folders under the issue folder, so index.html lands
					// where IssueDetailActivity looks for it.
					File file = new File(folder, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Archives may list files without their directory entries, so the parent
					// folders are made for each file.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					for (int read; (read = zip.read(buffer)) != -1;) {
						out.write(buffer, 0, read);
					}
					out.close();
				}
			} finally {
				zip.close();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread, so the views can be updated here.
			progress = values[0];
			showState();
		}

		@Override
		protected void onPostExecute(Boolean downloaded) {
			task = null;
			if (downloaded) {
				downloadState = DOWNLOAD_STATE.DOWNLOADED;
			} else {
				downloadState = DOWNLOAD_STATE.PAUSED;
				// A failed download becomes PAUSED and keeps any partial zip, so starting again
				// resumes.
				AppDetails.writeToast("The download of " + title + " failed");
			}
			showState();
		}
	}
}
