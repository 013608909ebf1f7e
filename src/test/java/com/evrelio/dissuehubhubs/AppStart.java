/*
 * Drives the app under Robolectric as a scripted walk-through rather than an assertion test.
 * AsyncTask work is caught in a queue instead of running, so each step can decide whether loads
 * and downloads finish before the screen is printed. For each step, perform taps or presses and
 * follows any activity the tap started. show then prints the visible texts, web page text, new
 * toasts and any dialog, and draws the screen to the next numbered PNG.
 */
package com.evrelio.dissuehubhubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (no test): launches BaseViewActivity under Robolectric as a device would, then taps
 * through the given steps, printing the texts on screen and writing a PNG of it after each.
 * <pre>
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dstart.device=phone|tablet -Dstart.link=threedissuehub://demo -Dstart.steps="News;back"
 * </pre>
 * A step is the text of a view to tap, "long:TEXT" to press it long, or "back". Background work
 * (loads, downloads) runs to its end after each step, but not after a step written "hold:STEP".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * The activity now on screen, replaced when a step starts another activity.
	 */
	private Activity screen;
	private int shot = 0;
	/**
	 * The last toast printed, so each toast is reported only once across screens.
	 */
	private Toast lastToast;
	/**
	 * AsyncTask work captured by the overridden executor and run in arrival order by
	 * runBackground.
	 */
	private final List<Runnable> background = new ArrayList<>();

	@Test
	public void start() throws Exception {
		boolean tablet = "tablet".equals(System.getProperty("start.device", "phone"));
		String link = System.getProperty("start.link", "");
		if (tablet) {
			// Qualifiers are set before the process and activity start, so tablet resources are
			// chosen from launch.
			RuntimeEnvironment.setQualifiers("w1024dp-h768dp-xlarge-land-mdpi");
		}
		TestApp.newProcess();
		// Tasks go to the queue instead of a thread, so nothing runs in the background until
		// runBackground.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		screen = TestApp.launch(link.isEmpty() ? null : link, tablet ? TestApp.TABLET : TestApp.PHONE).get();
		runBackground();
		show("started " + (tablet ? "tablet" : "phone") + (link.isEmpty() ? "" : " with " + link));
		// Steps are split on ;, trimmed, and empty ones skipped, so an unset property just prints
		// the start screen.
		for (String step : System.getProperty("start.steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				perform(step.trim());
				show(step.trim());
			}
		}
	}

	private void runBackground() {
		while (!background.isEmpty()) {
			// Idling after each task delivers its results on the main looper. Those results may
			// queue new tasks, so the loop keeps going until none remain.
			background.remove(0).run();
			TestApp.idle();
		}
	}

	private void perform(String step) {
		boolean hold = step.startsWith("hold:");
		if (hold) {
			// With hold, the queued work stays pending and runs at the next step without hold, so
			// this screen shows loads still in progress.
			step = step.substring(5);
		}
		if (step.equals("back")) {
			screen.onBackPressed();
		} else if (step.startsWith("long:")) {
			View view = find(step.substring(5));
			// The text found may sit in a child that is not long-clickable, so the press goes to
			// the nearest ancestor that is.
			while (!view.isLongClickable()) {
				view = (View) view.getParent();
			}
			view.performLongClick();
		} else {
			TestApp.tap(find(step));
		}
		TestApp.idle();
		if (!hold) {
			runBackground();
		}
		// An explicit activity start replaces the screen with that activity, set up like a launch.
		// A start without a component, such as a view link, is only printed.
		Intent started = shadowOf(screen).getNextStartedActivity();
		if (started != null && started.getComponent() != null) {
			screen = Robolectric.buildActivity(classOf(started), started).setup().get();
			TestApp.idle();
		} else if (started != null) {
			System.out.println("opens " + started.getAction() + " " + started.getData());
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private View find(String text) {
		// A showing dialog is searched first, since its texts lie over the activity's.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View found = null;
		if (dialog != null && dialog.isShowing()) {
			found = TestApp.find(dialog.getWindow().getDecorView(), text);
		}
		if (found == null) {
			found = TestApp.find(screen.getWindow().getDecorView(), text);
		}
		if (found == null) {
			throw new IllegalStateException("no view shows \"" + text + "\"");
		}
		return found;
	}

	private static void printWebViews(View view) {
		if (view instanceof WebView && view.isShown()) {
			ShadowWebView web = shadowOf((WebView) view);
			// Pages loaded as data are preferred over the last url. Style blocks and tags are
			// stripped and runs of whitespace collapsed to leave readable text.
			String page = (web.getLastLoadDataWithBaseURL() != null) ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
			System.out.println("web page: " + (page == null ? "" : page.replaceAll("<style.*?</style>|<[^>]*>", " ").replaceAll("\\s+", " ")));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			printWebViews(((ViewGroup) view).getChildAt(i));
		}
	}

	private void show(String title) throws Exception {
		System.out.println("== " + title + " (" + screen.getClass().getSimpleName() + ")");
		View root = screen.getWindow().getDecorView();
		System.out.println(String.join(" | ", TestApp.shownTexts(root)));
		printWebViews(root);
		// A toast is reported only when it differs from the last one printed.
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("dialog: " + String.join(" | ", TestApp.shownTexts(dialogView)));
			// The dialog is drawn centred over the screen: a 600 px wide dialog on a 1024 px root
			// is shifted right by 212 px.
			canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// Files are numbered in shot order, starting with screen-0.png for the start screen, under
		// start.out or target/start.
		File out = new File(System.getProperty("start.out", "target/start"), "screen-" + (shot++) + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screen: " + out);
	}
}
