/*
 * Drives the flipbook library on the phone layout: loading a library or a single issue from its
 * link, listing issues, downloading them with progress, pausing and resuming, opening them in
 * IssueDetailActivity, and deleting them. issue looks up a TdiIssue by publication and issue title
 * through the controller, and cell finds an issue's list cell from its shown title. holdBackground
 * and runBackground let a test hold async tasks in a queue and release them in order, to see the
 * states a download passes through.
 */
package com.evrelio.dissuehubhubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.activity.BaseViewActivity;
import com.evrelio.dissuehubhubs.activity.IssueDetailActivity;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.tdi.TdiIssue;
import com.evrelio.dissuehubhubs.tdi.TdiPublication;
import com.evrelio.dissuehubhubs.tdi.ui.TdiWebImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The demo library of stubs/files/library, driven on a phone. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	private static final String LIBRARY = "threedissue://library.example/library/library.xml";

	private BaseViewActivity activity;
	/**
	 * Filled only after holdBackground. Each test gets a new instance, so the queue starts empty.
	 */
	private final List<Runnable> background = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		TestApp.newProcess();
	}

	private View screen() {
		return activity.getWindow().getDecorView();
	}

	private TdiIssue issue(String publication, String title) {
		// Publications are matched by title. A missing publication fails the test, and the issue
		// map is keyed by issue title.
		for (TdiPublication candidate : AppDetails.evrelioController.getPublications()) {
			if (candidate.getTitle().equals(publication)) {
				return candidate.getIssueMap().get(title);
			}
		}
		throw new AssertionError("no publication " + publication);
	}

	/** The issue's cell in the flipbook list. */
	private View cell(String title) {
		return (View) TestApp.find(screen(), title).getParent();
	}

	/** Background work waits until runBackground. */
	private void holdBackground() {
		// From here on, tasks go into the background queue instead of running.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private void runBackground() {
		// Runs the queue oldest first and idles after each task. Tasks that a finished task queues
		// are run too, because the loop continues until the queue is empty.
		while (!background.isEmpty()) {
			background.remove(0).run();
			TestApp.idle();
		}
	}

	@Test
	public void aLibraryLinkAddsTheLibraryTileFirstAndItsIssuesNewestFirst() {
		// the hub was opened before, the app left, then the library link opened
		TestApp.launch("threedissuehub://demo", TestApp.PHONE).pause().stop().destroy();
		activity = TestApp.launch(LIBRARY, TestApp.PHONE).get();

		// The library link's threedissue scheme is stored as http.
		assertEquals(List.of("http://library.example/library/library.xml"), AppDetails.evrelioController.libraries);
		List<String> tiles = TestApp.shownTexts(activity.findViewById(R.id.pager));
		// The library tile comes before the hub's tiles, which stay.
		assertEquals("library", tiles.get(0));
		assertTrue(tiles.contains("news"));

		TestApp.tap(screen(), "library");

		assertFalse(AppDetails.hubsArticleFragment.hubMode());
		List<String> list = TestApp.shownTexts(activity.findViewById(R.id.hubs_article_grid));
		// The list opens with the publication header, and then City Weekly 50 comes before 49,
		// each followed by its date.
		assertEquals(List.of("City Weekly", "Local_flipbook", "City Weekly 50", "11 December 2026", "City Weekly 49", "4 December 2026"), list.subList(0, 6));
		TdiWebImageView cover = (TdiWebImageView) cell("City Weekly 50").findViewById(R.id.tdi_article_image);
		assertTrue(cover.imageSet());
		// The cover has been set and also saved under the app's files directory at the issue's
		// localImagePath.
		assertTrue(new File(activity.getFilesDir(), issue("City Weekly", "City Weekly 50").localImagePath).isFile());
	}

	@Test
	public void startingWithALibraryAndNoHubShowsTheFlipbookList() {
		activity = TestApp.launch(LIBRARY, TestApp.PHONE).get();

		assertTrue(AppDetails.hubsArticleFragment.isVisible());
		assertFalse(AppDetails.hubsArticleFragment.hubMode());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.pagerPanel).getVisibility());
	}

	@Test
	public void anIssueDownloadsWithProgressPausesGoesOnAndOpens() {
		activity = TestApp.launch(LIBRARY, TestApp.PHONE).get();
		holdBackground();
		TdiIssue issue = issue("City Weekly", "City Weekly 50");
		View cell = cell("City Weekly 50");
		ProgressBar progress = (ProgressBar) cell.findViewById(R.id.tdi_progressbar);
		TextView label = (TextView) cell.findViewById(R.id.tdi_article_url);

		// Taps on a cell cycle the state: a new issue starts downloading, a downloading one
		// pauses, and a paused one goes on.
		TestApp.tap(cell);
		assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADING, issue.downloadState);
		assertEquals(View.VISIBLE, progress.getVisibility());
		TestApp.tap(cell);
		assertEquals(TdiIssue.DOWNLOAD_STATE.PAUSED, issue.downloadState);
		assertEquals("Paused", label.getText().toString());
		TestApp.tap(cell);
		assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADING, issue.downloadState);

		background.remove(0).run(); // the paused download, cancelled
		// The resumed download runs. One main-thread task then delivers a single progress update,
		// so the bar stands strictly between 0 and 100 before the idle lets the download finish.
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(progress.getProgress() > 0 && progress.getProgress() < 100);
		TestApp.idle();
		assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADED, issue.downloadState);
		assertEquals("11 December 2026", label.getText().toString());
		// The archive has been unpacked into the issue's storage folder.
		assertTrue(new File(issue.storageFolder(activity), "page2.html").isFile());

		// A downloaded issue opens IssueDetailActivity. Its WebView must load index.html from that
		// folder.
		TestApp.tap(cell);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class, opened).setup().get();
		WebView page = (WebView) detail.findViewById(R.id.issue_detail);
		assertEquals("file://" + new File(issue.storageFolder(detail), "index.html").getPath(), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aPausedDownloadGoesOnFromTheBytesAlreadyStored() throws Exception {
		activity = TestApp.launch(LIBRARY, TestApp.PHONE).get();
		TdiIssue issue = issue("City Weekly", "City Weekly 48");
		byte[] archive = java.nio.file.Files.readAllBytes(new File("stubs/files/library/issues/city-weekly-48.zip").toPath());
		// The partial download sits next to the storage folder, at the same path with ".zip"
		// added. Writing the archive's first 3000 bytes there and marking the issue PAUSED makes
		// the tap go on from those bytes.
		File part = new File(issue.storageFolder(activity).getPath() + ".zip");
		part.getParentFile().mkdirs();
		java.nio.file.Files.write(part.toPath(), java.util.Arrays.copyOf(archive, 3000));
		issue.downloadState = TdiIssue.DOWNLOAD_STATE.PAUSED;

		// Background work is not held in this test, so the download runs to its end within the
		// tap.
		TestApp.tap(cell("City Weekly 48"));

		assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADED, issue.downloadState);
		assertTrue(new File(issue.storageFolder(activity), "page2.html").isFile());
		// Once the archive is unpacked, the partial file is removed.
		assertFalse(part.exists());
	}

	@Test
	public void aLongPressAsksBeforeDeletingTheStoredFiles() {
		activity = TestApp.launch(LIBRARY, TestApp.PHONE).get();
		TdiIssue issue = issue("City Weekly", "City Weekly 49");
		View cell = cell("City Weekly 49");
		// The first tap downloads the issue, so there is a folder to delete.
		TestApp.tap(cell);
		File folder = issue.storageFolder(activity);
		assertTrue(folder.isDirectory());

		cell.performLongClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete downloaded files for City Weekly 49 ?", shadowOf(prompt).getMessage().toString());
		// The negative button keeps the files. The positive one deletes the folder and puts the
		// issue back to NOTSTARTED.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertTrue(folder.isDirectory());

		cell.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idle();
		assertFalse(folder.exists());
		assertEquals(TdiIssue.DOWNLOAD_STATE.NOTSTARTED, issue.downloadState);
	}

	@Test
	public void anIssueLinkAddsThatIssueAndItsPublication() {
		// A download link adds just that issue, with its archive URL and its date, and adds its
		// publication too.
		activity = TestApp.launch("threedissue://library.example/library/download.xml", TestApp.PHONE).get();

		TdiIssue issue = issue("Ferry Guide", "Ferry Guide Winter");
		assertEquals("http://library.example/library/issues/ferry-guide-winter.zip", issue.url);
		assertEquals("1 December 2026", issue.getDate());
		assertTrue(TestApp.shownTexts(screen()).contains("Ferry Guide Winter"));
	}

	@Test
	public void aLibraryThatFailsToLoadAddsNothing() {
		// A library URL that fails leaves no publications and shows a toast.
		activity = TestApp.launch("threedissue://library.example/nowhere/library.xml", TestApp.PHONE).get();

		assertEquals("A library failed to load", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDetails.evrelioController.getPublications().isEmpty());
	}

	@Test
	public void aDownloadThatFailsLeavesTheIssuePaused() {
		activity = TestApp.launch("threedissue://library.example/library/lost/download.xml", TestApp.PHONE).get();

		// When a download fails, the issue is left PAUSED rather than reset, and a toast names it.
		TestApp.tap(cell("Ferry Guide Spring"));

		assertEquals(TdiIssue.DOWNLOAD_STATE.PAUSED, issue("Ferry Guide", "Ferry Guide Spring").downloadState);
		assertEquals("The download of Ferry Guide Spring failed", ShadowToast.getTextOfLatestToast());
	}
}
