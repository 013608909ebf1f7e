/*
 * Drives the app in Robolectric as a user on a device would. newProcess starts HubServer once,
 * resets AppDetails' non-final statics to their first values and makes AsyncTasks run inline.
 * launch opens BaseViewActivity, and find, shownTexts and tap walk only shown views. Every launch
 * and tap ends in idle, so posted work has run before a test asserts.
 */
package com.evrelio.dissuehubhubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.activity.BaseViewActivity;
import com.evrelio.dissuehubhubs.content.AppDetails;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.HubServer;

/** Starts the app as a device would, against the server stand-in in stubs/. */
public final class TestApp {

	public static final String PHONE = "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	public static final String TABLET = "Mozilla/5.0 (Linux; Android 14; SM-X710) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	/**
	 * Taken once, at the first newProcess call, and kept for every later call. Values are
	 * references, so a reset undoes reassignments but not changes made inside an object a field
	 * still holds.
	 */
	private static Map<Field, Object> firstValues;

	private TestApp() {
	}

	/** A new process: AppDetails as the class first had it, background work run in order. */
	public static void newProcess() throws Exception {
		HubServer.start(new File(System.getProperty("user.dir")));
		if (firstValues == null) {
			firstValues = new HashMap<>();
			for (Field field : staticFields()) {
				firstValues.put(field, field.get(null));
			}
		}
		for (Field field : staticFields()) {
			field.set(null, firstValues.get(field));
		}
		// Inline execution runs each AsyncTask's background work as it is executed; results posted
		// to the main looper wait for idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static List<Field> staticFields() {
		List<Field> fields = new ArrayList<>();
		for (Field field : AppDetails.class.getDeclaredFields()) {
			// Final statics are skipped because reflection cannot set them; setAccessible lets
			// private ones be read and written.
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/** Starts BaseViewActivity, opened by the link when there is one, and lets its loads end. */
	public static ActivityController<BaseViewActivity> launch(String link, String userAgent) {
		RoboWebSettings.setDefaultUserAgentOverride(userAgent);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (link != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		}
		ActivityController<BaseViewActivity> controller = Robolectric.buildActivity(BaseViewActivity.class, intent).setup();
		idle();
		return controller;
	}

	/** Runs what is posted to the main thread, with the next frames' layout. */
	public static void idle() {
		// The paused main looper's clock moves 100 ms, running the tasks due by then; anything
		// posted for later stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The texts of the shown text views under root, in order. */
	public static List<String> shownTexts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false when this view or an ancestor is not visible, so a hidden subtree is
		// skipped whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Taps the shown view under root that shows the text, then lets what it starts end. */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no view shows \"" + text + "\"");
		}
		tap(view);
	}

	/** Taps the view as a finger would: its own click listener, else its item in a list or grid. */
	public static void tap(View view) {
		tapOnly(view);
		idle();
	}

	private static void tapOnly(View view) {
		// Climbs toward the root: the first view with a click listener is clicked, else the first
		// that is a row of an AdapterView gets an item click. A row's own listener is checked
		// first, so it wins over its list.
		for (View v = view; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
			if (v.hasOnClickListeners()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new IllegalStateException("nothing to tap at " + view);
	}

	/** The shown text view under root whose text is the given one. */
	public static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		// Depth-first, exact match: the first shown view in tree order wins, even if other views
		// show the same text.
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

}
