/*
 * Holds the app's shared state as static fields that screens, controllers and adapters read and
 * set directly, with helpers around them. Toasts and the background image are posted to the main
 * looper, so worker threads may call those helpers. save and load keep the hub code and both
 * controllers across restarts in one serialized file, written and read in the same fixed order.
 * The on-screen references are never saved and must be set again by the screens that own them.
 */
package com.evrelio.dissuehubhubs.content;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelio.dissuehubhubs.activity.BaseViewActivity;
import com.evrelio.dissuehubhubs.fragments.PagerFragment;
import com.evrelio.dissuehubhubs.fragments.ViewPagerAdapter;
import com.evrelio.dissuehubhubs.helper.BaseSidePanelAdapter;
import com.evrelio.dissuehubhubs.hubs.HubsController;
import com.evrelio.dissuehubhubs.hubs.ui.HubsArticleViewFragment;
import com.evrelio.dissuehubhubs.hubs.ui.HubsSectionedArrayAdapter;
import com.evrelio.dissuehubhubs.hubs.ui.HubsWebImageView;
import com.evrelio.dissuehubhubs.tdi.TdiController;
import com.evrelio.dissuehubhubs.tdi.ui.TdiSectionedArrayAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * State shared by the whole application: the controllers, the fragments and adapters on screen, the
 * device flags and the image and font caches, with the helpers that reach them.
 */
public class AppDetails {

	/** Name of the file in the app's files folder that save and load use. */
	private static final String SAVE_FILE = "appdetails.ser";

	// Content
	public static String hubsCode;
	public static HubsController hubsController;
	public static TdiController evrelioController;
	public static boolean reloadFromWeb = false;
	public static String baseURL = "http://hub.example/";

	// Screens, fragments and adapters
	public static Context appContext;
	public static BaseViewActivity baseViewController;
	public static PagerFragment pagerFragment;
	public static ViewPagerAdapter pagerAdapter;
	public static HubsArticleViewFragment hubsArticleFragment;
	public static HubsSectionedArrayAdapter articleGridAdapter;
	public static TdiSectionedArrayAdapter evrelioGridAdapter;
	public static BaseSidePanelAdapter sidePanelAdapter;
	public static HubsWebImageView backgroundImage;
	public static FrameLayout slidingPanel;

	// Device and screen state
	public static Configuration config;
	public static boolean isTablet = false;
	public static boolean is7inchTablet = false;
	public static boolean isKindle = false;
	public static boolean landscape = false;
	public static boolean isExpanded = false;
	public static boolean showWebView = false;
	public static boolean showPager = true;
	public static int screenWidth;
	public static int gridLayoutTileHeight;
	public static int numberOfColumnsInArticleFragment = 2;
	public static int ITEMS_PER_PAGE = 6;
	public static int ITEMS_PER_ROW = 2;

	// Caches
	public static LruCache<String, BitmapDrawable> cache;
	public static LruCache<String, BitmapDrawable> hubExtraImages;
	public static LruCache<String, Typeface> fontCache;
	public static SimpleDiskCache diskCache;

	/**
	 * Sets the font assets/fonts/NAME.ttf on the view, loading each font once into fontCache.
	 */
	public static void setFont(TextView view, String name) {
		if (view == null) {
			return;
		}
		// With no fontCache the font is still loaded and set, only not kept, so each call reads
		// the asset again.
		Typeface font = (fontCache == null) ? null : fontCache.get(name);
		if (font == null) {
			try {
				// A missing or unreadable asset leaves the view's typeface unchanged rather than
				// failing the caller.
				font = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/" + name + ".ttf");
			} catch (Exception e) {
				Log.w("AppDetails", "Font " + name + " could not be loaded: " + e);
				return;
			}
			if (fontCache != null) {
				fontCache.put(name, font);
			}
		}
		view.setTypeface(font);
	}

	public static boolean isNetworkAvailable() {
		// Uses the stored application context; until appContext is set, this reports no network.
		return isNetworkAvailable(appContext);
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline, and a network that is still
		// connecting also counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Shows a short toast; safe to call from any thread.
	 */
	public static void writeToast(final String message) {
		// Toasts must be shown on the main thread, so the message is posted to the main looper
		// instead of shown here.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The current activity is preferred as context, with the application context as
				// fallback; with neither, the message is dropped.
				Context context = (baseViewController != null) ? baseViewController : appContext;
				if (context != null) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Loads the hub's background image into backgroundImage; safe to call from any thread.
	 */
	public static void setBackgroundImage(final String url) {
		if (url == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The view may be gone by the time the post runs, so it is checked inside the
				// runnable rather than before posting.
				if (backgroundImage != null) {
					backgroundImage.setImageUrl(url, true, "background");
				}
			}
		});
	}

	public static byte[] serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream's buffered data, so the returned array holds the whole
		// stream.
		out.close();
		return bytes.toByteArray();
	}

	public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the hub code, the hub and the libraries to the app's files.
	 */
	public static void save(Context context) {
		try {
			FileOutputStream file = new FileOutputStream(new File(context.getFilesDir(), SAVE_FILE));
			ObjectOutputStream out = new ObjectOutputStream(file);
			// The three objects are written in this order and load reads them back in the same
			// order; changing one side means changing the other.
			out.writeObject(hubsCode);
			out.writeObject(hubsController);
			out.writeObject(evrelioController);
			out.close();
		} catch (IOException e) {
			// Failures, including a controller that cannot be serialized, are only logged; the
			// caller is not told.
			Log.e("AppDetails", "Could not save the application state: " + e);
		}
	}

	/**
	 * Reads back what save wrote. Returns false, and changes nothing, when there is no saved state
	 * or it cannot be read.
	 */
	public static boolean load(Context context) {
		File saved = new File(context.getFilesDir(), SAVE_FILE);
		if (!saved.exists()) {
			return false;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
			try {
				// All three are read into locals first, so a bad or truncated file changes none of
				// the fields.
				String code = (String) in.readObject();
				HubsController hub = (HubsController) in.readObject();
				TdiController libraries = (TdiController) in.readObject();
				hubsCode = code;
				hubsController = hub;
				evrelioController = libraries;
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			Log.e("AppDetails", "Could not read the saved application state: " + e);
			return false;
		}
	}
}
