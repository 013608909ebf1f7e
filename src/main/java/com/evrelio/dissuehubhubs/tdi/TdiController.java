/*
 * Collects issues from the added library.xml and download.xml urls, grouping them into
 * publications by name. readXML fetches and parses each file into rows of strings, and addIssues
 * turns the rows into dated issues under their publication. Loading runs either on the caller's
 * thread or in a LibraryLoader task. The task's results are merged on the main thread, which then
 * refreshes the pager and flipbook adapters. The url list and the publications are serialized with
 * the rest of the app state.
 */
package com.evrelio.dissuehubhubs.tdi;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evrelio.dissuehubhubs.content.AppDetails;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps the libraries that were added and the publications and issues read from them.
 * <p>
 * A library.xml lists publications and their issues:
 * {@code <library><publication name=".." color="#rrggbb"><issue name=".." date="yyyy-MM-dd" url="a.zip"/>..}.
 * A download.xml describes one issue:
 * {@code <issue publication=".." color="#rrggbb" name=".." date="yyyy-MM-dd" url="a.zip"/>}.
 * Issue urls are relative to the xml file.
 */
public class TdiController implements Serializable {

	private static final long serialVersionUID = -1620734415322541337L;

	/** The urls of the library.xml and download.xml files that were added. */
	public ArrayList<String> libraries = new ArrayList<String>();
	/**
	 * Keyed by publication name and kept in insertion order, so publications are listed in the
	 * order they first appeared.
	 */
	private LinkedHashMap<String, TdiPublication> publications = new LinkedHashMap<String, TdiPublication>();

	public ArrayList<TdiPublication> getPublications() {
		// Returns a copy, so callers may change the list without touching the map.
		return new ArrayList<TdiPublication>(publications.values());
	}

	public void addLibrary(String url, boolean load) {
		// Adding the same url twice keeps one entry, so each url is read once per refresh.
		if (!libraries.contains(url)) {
			libraries.add(url);
		}
		if (load) {
			refreshLibrariesAsync();
		}
	}

	/**
	 * Reads one issue's download.xml and adds the issue, and its publication, to the libraries.
	 */
	public void readOfflineXML(String url, Activity activity, Runnable onLoaded) {
		// The url is recorded even when offline, so a later refresh still reads it.
		addLibrary(url, false);
		if (!AppDetails.isNetworkAvailable(activity)) {
			AppDetails.writeToast("We need internet to load this issue!");
			return;
		}
		new LibraryLoader(onLoaded).execute(url);
	}

	/** Loads every library on the caller's thread. */
	public void refreshLibraries() {
		// Iterates over a copy, so the list may change while the slow reads run.
		for (String url : new ArrayList<String>(libraries)) {
			ArrayList<String[]> issues = readXML(url);
			if (issues != null) {
				addIssues(issues);
			}
		}
	}

	/** Loads every library in the background, then refreshes the home pager and the flipbook list. */
	public void refreshLibrariesAsync() {
		// All urls go to one task, which reads them in order; an empty list still runs and
		// refreshes the adapters.
		new LibraryLoader(null).execute(libraries.toArray(new String[0]));
	}

	private void addIssues(ArrayList<String[]> issues) {
		// SimpleDateFormat is not safe to share between threads, and this can run on the caller's
		// thread or on the main thread, so each call makes its own.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		for (String[] issue : issues) {
			try {
				Date date = format.parse(issue[1]);
				TdiPublication publication = publications.get(issue[3]);
				if (publication == null) {
					publication = new TdiPublication(issue[3]);
					publications.put(issue[3], publication);
				}
				publication.addIssue(issue[0], date, issue[2], issue[3], issue[4]);
			} catch (Exception e) {
				Log.e("TdiController", "Skipped issue " + issue[0] + ": " + e);
			}
		}
	}

	/**
	 * Returns {name, date, url, publication, colour} of each issue in the xml, or null when it
	 * cannot be read.
	 */
	private static ArrayList<String[]> readXML(String url) {
		try {
			InputStream in = new URL(url).openStream();
			NodeList nodes;
			try {
				nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
						.getElementsByTagName("issue");
			} finally {
				in.close();
			}
			ArrayList<String[]> issues = new ArrayList<String[]>();
			for (int i = 0; i < nodes.getLength(); i++) {
				Element issue = (Element) nodes.item(i);
				// In a library.xml an issue sits inside a publication element, which gives the
				// name and colour. The single issue of a download.xml is the root, whose parent is
				// the document, so the issue stands in for its parent and its own attributes are
				// read.
				Element parent = (Element) (issue.getParentNode() instanceof Element ? issue.getParentNode() : issue);
				String publication = issue.hasAttribute("publication") ? issue.getAttribute("publication") : parent.getAttribute("name");
				String color = issue.hasAttribute("color") ? issue.getAttribute("color") : parent.getAttribute("color");
				// The issue url is resolved against the xml's url, so a.zip listed in
				// .../lib/library.xml becomes .../lib/a.zip. A missing colour becomes black.
				issues.add(new String[] { issue.getAttribute("name"), issue.getAttribute("date"),
						URI.create(url).resolve(issue.getAttribute("url")).toString(), publication,
						color.equals("") ? "#000000" : color });
			}
			return issues;
		} catch (Exception e) {
			// Any failure, whether network, parse or a bad url, makes the whole file count as
			// unread.
			Log.e("TdiController", "Library " + url + " could not be read: " + e);
			return null;
		}
	}

	private class LibraryLoader extends AsyncTask<String, Void, ArrayList<ArrayList<String[]>>> {
		private final Runnable onLoaded;

		LibraryLoader(Runnable onLoaded) {
			this.onLoaded = onLoaded;
		}

		@Override
		protected ArrayList<ArrayList<String[]>> doInBackground(String... urls) {
			ArrayList<ArrayList<String[]>> results = new ArrayList<ArrayList<String[]>>();
			for (String url : urls) {
				results.add(readXML(url));
			}
			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<ArrayList<String[]>> results) {
			// Runs on the main thread, so publications change only here and the adapters can be
			// told at once.
			for (ArrayList<String[]> issues : results) {
				if (issues == null) {
					AppDetails.writeToast("A library failed to load");
				} else {
					addIssues(issues);
				}
			}
			if (AppDetails.pagerAdapter != null) {
				AppDetails.pagerAdapter.notifyDataSetChanged();
			}
			if (AppDetails.evrelioGridAdapter != null) {
				AppDetails.evrelioGridAdapter.notifyDataSetChanged();
			}
			if (onLoaded != null) {
				onLoaded.run();
			}
		}
	}
}
