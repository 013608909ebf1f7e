package com.evrelio.dissuehubhubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (no test): launches BaseViewActivity under Robolectric as a device would, then taps
 * through the given steps, printing the texts on screen and writing a PNG of it after each.
 * <pre>
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
 *     -Dstart.device=phone|tablet -Dstart.link=threedissuehub://demo -Dstart.steps="News;back"
 * </pre>
 * A step is the text of a view to tap, "long:TEXT" to press it long, or "back".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private Activity screen;
	private int shot = 0;

	@Test
	public void start() throws Exception {
		boolean tablet = "tablet".equals(System.getProperty("start.device", "phone"));
		String link = System.getProperty("start.link", "");
		if (tablet) {
			RuntimeEnvironment.setQualifiers("w1024dp-h768dp-xlarge-land-mdpi");
		}
		TestApp.newProcess();
		screen = TestApp.launch(link.isEmpty() ? null : link, tablet ? TestApp.TABLET : TestApp.PHONE).get();
		show("started " + (tablet ? "tablet" : "phone") + (link.isEmpty() ? "" : " with " + link));
		for (String step : System.getProperty("start.steps", "").split(";")) {
			if (!step.trim().isEmpty()) {
				perform(step.trim());
				show(step.trim());
			}
		}
	}

	private void perform(String step) {
		if (step.equals("back")) {
			screen.onBackPressed();
		} else if (step.startsWith("long:")) {
			find(step.substring(5)).performLongClick();
		} else {
			tap(find(step));
		}
		TestApp.idle();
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

	private static void tap(View view) {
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

	private View find(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View found = null;
		if (dialog != null && dialog.isShowing()) {
			found = find(dialog.getWindow().getDecorView(), text);
		}
		if (found == null) {
			found = find(screen.getWindow().getDecorView(), text);
		}
		if (found == null) {
			throw new IllegalStateException("no view shows \"" + text + "\"");
		}
		return found;
	}

	private static View find(View view, String text) {
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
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

	private void show(String title) throws Exception {
		System.out.println("== " + title + " (" + screen.getClass().getSimpleName() + ")");
		View root = screen.getWindow().getDecorView();
		System.out.println(String.join(" | ", TestApp.shownTexts(root)));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("dialog: " + String.join(" | ", TestApp.shownTexts(dialogView)));
			canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		File out = new File(System.getProperty("start.out", "target/start"), "screen-" + (shot++) + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screen: " + out);
	}
}
