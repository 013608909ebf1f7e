/*
 * Checks what the app keeps when its process dies and when an activity is recreated.
 * TestApp.newProcess models a restart by putting AppDetails' statics back to their first values,
 * so afterwards only the files dir and a saved Bundle carry state. The recreation tests use
 * ActivityController.recreate, after which controller.get() returns the new activity.
 */
package com.evrelio.dissuehubhubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evrelio.dissuehubhubs.activity.BaseViewActivity;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.ui.HubsWebViewArticleReader;
import com.evrelio.dissuehubhubs.tdi.TdiIssue;
import com.evrelio.dissuehubhubs.tdi.TdiPublication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** What the app keeps when it is left, and when it is recreated. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts as a fresh process, with AsyncTasks run inline unless the test
		// overrides the executor.
		TestApp.newProcess();
	}

	@Test
	public void aNewStartRestoresTheHubAndTheLibrariesAndRefreshesTheHub() throws Exception {
		// The demo hub is opened and torn down before the library link is opened. The later
		// hubsCode check therefore shows that a second link does not replace it.
		TestApp.launch("threedissuehub://demo", TestApp.PHONE).pause().stop().destroy();
		ActivityController<BaseViewActivity> library = TestApp.launch("threedissue://library.example/library/library.xml", TestApp.PHONE);
		TestApp.tap(library.get().getWindow().getDecorView(), "library");
		// With AsyncTasks running inline, this download must finish within the tap's idle for the
		// issue to be saved as DOWNLOADED.
		TestApp.tap(TestApp.find(library.get().getWindow().getDecorView(), "City Weekly 50"));
		// The file check below uses the changed title to prove the hub was written. The later
		// expectation of News proves the hub is fetched again on start rather than kept from the
		// file.
		AppDetails.hubsController.getCategoryWithId("news").title = "Old news";
		library.pause().stop().destroy();
		byte[] saved = java.nio.file.Files.readAllBytes(new File(library.get().getFilesDir(), "appdetails.ser").toPath());
		// ISO-8859-1 maps each byte to one char, so the ASCII title can be found among the file's
		// binary bytes.
		assertTrue(new String(saved, "ISO-8859-1").contains("Old news"));

		TestApp.newProcess();
		// A null link sends ACTION_MAIN, so only the saved file can name the hub.
		BaseViewActivity activity = TestApp.launch(null, TestApp.PHONE).get();

		assertEquals("demo", AppDetails.hubsCode);
		TdiPublication weekly = AppDetails.evrelioController.getPublications().get(0);
		assertEquals(TdiIssue.DOWNLOAD_STATE.DOWNLOADED, weekly.getIssueMap().get("City Weekly 50").downloadState);
		assertEquals("News", AppDetails.hubsController.getCategoryWithId("news").getTitle());
		assertTrue(TestApp.shownTexts(activity.findViewById(R.id.pager)).containsAll(java.util.List.of("library", "news", "trending")));
	}

	@Test
	public void aSavedFileThatCannotBeReadStartsAsANewInstallation() throws Exception {
		BaseViewActivity first = TestApp.launch(null, TestApp.PHONE).get();
		// Replaces the saved file with text that cannot be read back as state.
		try (FileOutputStream out = new FileOutputStream(new File(first.getFilesDir(), "appdetails.ser"))) {
			out.write("not a saved state".getBytes("UTF-8"));
		}

		TestApp.newProcess();
		BaseViewActivity activity = TestApp.launch(null, TestApp.PHONE).get();

		assertNull(AppDetails.hubsCode);
		assertTrue(AppDetails.evrelioController.libraries.isEmpty());
		assertTrue(activity.findViewById(R.id.pagerPanel).getVisibility() == View.VISIBLE);
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-xlarge-land")
	public void aRecreatedTabletComesBackToTheOpenReader() {
		ActivityController<BaseViewActivity> controller = TestApp.launch("threedissuehub://demo", TestApp.TABLET);
		TestApp.tap(controller.get().getWindow().getDecorView(), "news");
		TestApp.tap(controller.get().getWindow().getDecorView(), "Harbour project report 1");

		controller.recreate();
		TestApp.idle();
		BaseViewActivity activity = controller.get();

		assertTrue(AppDetails.hubsArticleFragment.isVisible() && AppDetails.hubsArticleFragment.hubMode());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.tablet_pagerPanel).getVisibility());
		HubsWebViewArticleReader reader = (HubsWebViewArticleReader) activity.getSupportFragmentManager().findFragmentByTag("articleViewer");
		assertTrue(reader.isVisible());
		// The reader's WebView must get the article body again, with the assets folder as base
		// URL.
		assertTrue(shadowOf(reader.webView).getLastLoadDataWithBaseURL().data.contains("Full text of harbour report 1"));
		assertEquals("file:///android_asset/", shadowOf(reader.webView).getLastLoadDataWithBaseURL().baseUrl);
		// Identity check: the static must hold the recreated activity's view, not the destroyed
		// one's.
		assertTrue(AppDetails.backgroundImage == activity.findViewById(R.id.tablet_backgroundImage));

		activity.onBackPressed();
		TestApp.idle();
		assertFalse(AppDetails.showWebView || reader.isAdded());
		assertTrue(AppDetails.hubsArticleFragment.isVisible());
	}

	@Test
	public void aRecreationWhileTheHubLoadsStillLoadsIt() {
		List<Runnable> held = new ArrayList<>();
		// Tasks are held instead of run, so the recreation happens while the hub load is still
		// pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<BaseViewActivity> controller = TestApp.launch("threedissuehub://demo", TestApp.PHONE);

		controller.recreate();
		// Running a task can queue more, hence the while loop. remove(0) keeps submission order,
		// and idling after each task delivers its posted result.
		while (!held.isEmpty()) {
			held.remove(0).run();
			TestApp.idle();
		}

		assertEquals(15, AppDetails.hubsController.count());
		assertTrue(TestApp.shownTexts(controller.get().findViewById(R.id.pager)).contains("news"));
	}

	@Test
	public void aNewProcessRestoresTheArticleListInHubMode() throws Exception {
		ActivityController<BaseViewActivity> controller = TestApp.launch("threedissuehub://demo", TestApp.PHONE);
		TestApp.tap(controller.get().getWindow().getDecorView(), "news");
		Bundle saved = new Bundle();
		controller.pause().saveInstanceState(saved).stop().destroy();

		TestApp.newProcess();
		// Built directly because only setup(saved) gives the Bundle to the new activity, so
		// launch's idle is done by hand.
		BaseViewActivity activity = Robolectric.buildActivity(BaseViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved).get();
		TestApp.idle();

		assertTrue(AppDetails.hubsArticleFragment.hubMode());
		assertTrue(TestApp.shownTexts(activity.findViewById(R.id.hubs_article_grid)).contains("Harbour project report 1"));
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-xlarge-land")
	public void aRecreatedTabletKeepsTheFlipbookList() {
		ActivityController<BaseViewActivity> controller = TestApp.launch("threedissue://library.example/library/library.xml", TestApp.TABLET);

		controller.recreate();
		TestApp.idle();

		assertFalse(AppDetails.hubsArticleFragment.hubMode());
		assertTrue(TestApp.shownTexts(controller.get().findViewById(R.id.hubs_article_grid)).contains("City Weekly 50"));
	}
}
