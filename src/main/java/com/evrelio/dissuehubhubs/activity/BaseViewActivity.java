/*
 * Hosts the app's single full-screen shell: it tells phone, tablet or Kindle apart from the
 * WebView user agent, picks the matching layout, and wires a home pager panel, a sliding content
 * panel, an optional web view panel and a side menu list. Nearly all state lives in static
 * AppDetails fields, so this activity reads them to tell a surviving process from a fresh one and
 * writes them back on pause and stop. Touches from the whole window pass through the swipe
 * listener, whose left and right swipes flip AppDetails.isExpanded and run CollapseAnimation or
 * ExpandAnimation, as the menu button does. Deep links that open the activity go to the library
 * controller or become the hub code.
 */
package com.evrelio.dissuehubhubs.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.anim.CollapseAnimation;
import com.evrelio.dissuehubhubs.anim.ExpandAnimation;
import com.evrelio.dissuehubhubs.anim.GestureListenerClass;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.content.SimpleDiskCache;
import com.evrelio.dissuehubhubs.fragments.PagerFragment;
import com.evrelio.dissuehubhubs.helper.BaseSidePanelAdapter;
import com.evrelio.dissuehubhubs.helper.MenuItem;
import com.evrelio.dissuehubhubs.hubs.ui.HubsWebImageView;
import com.evrelio.dissuehubhubs.tdi.TdiController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class BaseViewActivity extends FragmentActivity {
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

	private RelativeLayout menuPanel;
	private FrameLayout homeViewButton;
	private FrameLayout menuViewButton;

	/**
	 * Reassigned by loadHomeScreenFragment and hideHomeScreen to the pager view of the current
	 * layout.
	 */
	public FrameLayout pagerPanel;

	public View slidingPanel;
	public View webViewPanel;
	DisplayMetrics metrics;
	private int panelWidth;

	public ListView listView;

	public ArrayList<MenuItem> buttons = new ArrayList<MenuItem>();
	public ArrayList<MenuItem> listTitles = new ArrayList<MenuItem>();

	/**
	 * Turns horizontal swipes into menu open and close, but only when the gesture cannot belong to
	 * an article web view and the home pager is hidden.
	 */
	public GestureListenerClass swipe = new GestureListenerClass() {
		// These references persist between calls; conf() replaces them only when the article
		// fragment and both viewers exist, so otherwise the last web views seen are the ones
		// checked.
		WebView externalWebView = null;
		WebView readerWebView = null;

		public void conf() {
			if (AppDetails.hubsArticleFragment != null
					&& AppDetails.hubsArticleFragment.externalArticleViewer != null
					&& AppDetails.hubsArticleFragment.articleViewer != null) {
				externalWebView = AppDetails.hubsArticleFragment.externalArticleViewer.webView;
				readerWebView = AppDetails.hubsArticleFragment.articleViewer.webView;
			}
		}

		@SuppressLint("NewApi")
		public Boolean checkWebView() {
			conf();
			if (externalWebView == null && readerWebView == null)
				return true;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if ((externalWebView != null && externalWebView.canScrollHorizontally(1))
						|| (readerWebView != null && readerWebView.canScrollHorizontally(1))
						|| (externalWebView != null && externalWebView.canScrollHorizontally(-1))
						|| (readerWebView != null && readerWebView.canScrollHorizontally(-1)))
					return false;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				if ((externalWebView != null && externalWebView.canZoomOut()) || (readerWebView != null && readerWebView.canZoomOut()))
					return false;
			} else
				return false;
			return true;
		}

		@SuppressLint("NewApi")
		public Boolean checkHomeScreen() {
			FrameLayout homeScreenPanel;
			if (AppDetails.isTablet)
				homeScreenPanel = (FrameLayout) findViewById(R.id.tablet_pagerPanel);
			else
				homeScreenPanel = (FrameLayout) findViewById(R.id.pagerPanel);
			return (homeScreenPanel.getVisibility() == View.VISIBLE);
		}

		@Override
		public void onSwipeRight() {
			// The flag is set before the animation starts, so the next swipe already sees the new
			// state.
			if ((AppDetails.isExpanded == false)  && checkWebView() && !checkHomeScreen()) {
				AppDetails.isExpanded = true;
				ExpandAnimation();
			}
		}

		@Override
		public void onSwipeLeft() {

			if ((AppDetails.isExpanded == true)  && checkWebView() && !checkHomeScreen()) {
				AppDetails.isExpanded = false;
				CollapseAnimation();
			}
		}
	};

	/**
	 * Keeps AppDetails.showWebView in step with the panel, since configurePanels and both
	 * animation methods read that flag to decide whether the web view panel is shown and moved.
	 */
	public void showWebPanel() {
		webViewPanel.setVisibility(View.VISIBLE);
		AppDetails.showWebView = true;
	}

	public void hideWebPanel() {
		webViewPanel.setVisibility(View.INVISIBLE);
		AppDetails.showWebView = false;
	}

	/**
	 * Locks the screen to whichever orientation is current; continueRotate undoes this by handing
	 * control back to the sensor.
	 */
	public void pauseRotate() {
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void continueRotate() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView further down, or the request
		// fails.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Configuration config = this.getResources().getConfiguration();
		AppDetails.config = config;
		// Kept in static fields so other code can read the orientation found when the activity was
		// created.
		AppDetails.landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

		// The caches are static, so they are created only once per process and a recreated
		// activity reuses them.
		if (AppDetails.cache == null) {
			AppDetails.cache = new LruCache<>(30);
			AppDetails.fontCache = new LruCache<>(10);
			File cache = this.getCacheDir();
			// The disk cache gets half the free space of the cache directory, capped at 50,000,000
			// bytes: with 60,000,000 free it gets 30,000,000, and with 2,000,000,000 free it gets
			// the cap.
			long bytes = cache.getFreeSpace() / 2;
			if (bytes > 50000000)
				bytes = 50000000;
			try {
				// If opening throws IOException, AppDetails.diskCache is left as it was and
				// startup continues.
				AppDetails.diskCache = SimpleDiskCache.open(cache, 1, bytes);
			} catch (IOException e) {

			}
		}

		// Controllers still set in static fields mean the process survived, so saved data is not
		// loaded again.
		if (AppDetails.evrelioController != null
				|| AppDetails.hubsController != null) {
			// same instance of activity was restarted.
		} else {
			// new instance of activity was created
			if (AppDetails.load(getBaseContext())) {

				if (AppDetails.hubsCode != null
						&& !AppDetails.hubsCode.equalsIgnoreCase("")) {
					Log.i("Data Restored", "Loading Hub with id: "
							+ AppDetails.hubsCode);
				}
				if (AppDetails.evrelioController != null
						&& AppDetails.evrelioController.libraries.size() > 0) {
					Log.i("Data Restored", "Loading 3D issue Library with "
							+ AppDetails.evrelioController.libraries.size()
							+ " Libaries");
				}
				if (AppDetails.hubsController != null
						&& AppDetails.hubsController.count() > 0) {
					// A restored hub that has content is marked for a web refresh, which onResume
					// or onResumeFragments later starts.
					AppDetails.reloadFromWeb = true;
				}
			}
			if (AppDetails.evrelioController == null) {
				AppDetails.evrelioController = new TdiController();
				Log.i("Data not Restored",
						"Data restoration failed, must be a new installation");
			}

			// Runs for both restored and newly made controllers, so libraries are refreshed on
			// every fresh process start.
			AppDetails.evrelioController.refreshLibrariesAsync();
		}
		// This WebView is not attached to the layout; it serves to set database and DOM storage
		// options and to read the device's default user agent.
		WebView tempWebView = new WebView(this);

		tempWebView.getSettings().setDatabaseEnabled(true);
		tempWebView.getSettings().setDatabasePath(
				tempWebView.getContext().getFilesDir().getPath() + "/data/");
		tempWebView.getSettings().setDomStorageEnabled(true);

		String userAgent = tempWebView.getSettings().getUserAgentString()
				.toLowerCase(Locale.US);

		Log.i("Device User Agent", userAgent);

		// A user agent without "mobile", or with "tablet", counts as a tablet: one containing
		// "mobile" and not "tablet" is a phone, one lacking "mobile" is a tablet.
		AppDetails.isTablet = (userAgent.indexOf("mobile") == -1)
				|| userAgent.indexOf("tablet") != -1;
		AppDetails.is7inchTablet = (userAgent.indexOf("nexus 7") > 0);

		// Any of these tokens forces all three flags on, so such devices always get the tablet
		// layout and the 65% panel width.
		if (userAgent.indexOf("kfjwa") != -1
				|| userAgent.indexOf("kfjwi") != -1
				|| userAgent.indexOf("kftt") != -1) {
			AppDetails.is7inchTablet = true;
			AppDetails.isKindle = true;
			AppDetails.isTablet = true;
		}

		// Must be set before loadHomeScreenFragment below, which takes its fragment manager from
		// this static field.
		AppDetails.baseViewController = this;

		if (!AppDetails.isTablet && !AppDetails.is7inchTablet
				&& !AppDetails.isKindle) {
			// Phones use the phone layout with orientation chosen without the sensor; tablets and
			// Kindles keep rotating.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			setContentView(R.layout.phone_baseview_fragment);
		} else {
			setContentView(R.layout.tablet_baseview_fragment);
		}

		AppDetails.appContext = this.getBaseContext();

		// A null bundle means a fresh start, so a new side panel adapter is made and the home
		// pager is loaded. On restore the fragment manager brings back its own fragments, so only
		// a hidden pager is hidden again.
		if (savedInstanceState == null) {
			AppDetails.sidePanelAdapter = new BaseSidePanelAdapter(
					getApplicationContext());

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			int width;
			// Display.getSize exists from HONEYCOMB_MR2; older versions fall back to getWidth.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth(); // Deprecated
			}

			AppDetails.screenWidth = width;
			loadHomeScreenFragment();

		} else {
			// A new process restoring the activity has no side panel adapter yet
			if (AppDetails.sidePanelAdapter == null)
				AppDetails.sidePanelAdapter = new BaseSidePanelAdapter(getApplicationContext());
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			int width;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
				width = size.x;
			} else {
				width = display.getWidth(); // Deprecated
			}

			AppDetails.screenWidth = width;
			if (!AppDetails.showPager)
				hideHomeScreen();
		}

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Menu panel width as a share of screen width: 45% on large tablets, 65% on 7 inch tablets
		// and Kindles, 80% on phones, so a 1080 pixel wide phone gets 864.
		if (AppDetails.isTablet && !AppDetails.is7inchTablet)
			panelWidth = (int) (metrics.widthPixels * 0.45);
		else if (AppDetails.is7inchTablet)
			panelWidth = (int) (metrics.widthPixels * 0.65);
		else
			panelWidth = (int) (metrics.widthPixels * 0.80);

		// Must follow setContentView, since it looks up views in the inflated layout.
		configurePanels();

		if (AppDetails.isTablet)
			homeViewButton = (FrameLayout) findViewById(R.id.tablet_home_frame);
		else
			homeViewButton = (FrameLayout) findViewById(R.id.home_frame);

		if (homeViewButton != null) {

			TextView homeText;
			if (AppDetails.isTablet)
				homeText = (TextView) homeViewButton
						.findViewById(R.id.tablet_homeText);
			else
				homeText = (TextView) homeViewButton
						.findViewById(R.id.homeText);

			AppDetails.setFont(homeText, "Roboto-Regular");

			// The home button closes an open menu before showing the home pager.
			homeViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (AppDetails.isExpanded) {
						AppDetails.isExpanded = false;
						CollapseAnimation();
					}
					loadHomeScreenFragment();

				}
			});
		}

		if (AppDetails.isTablet)
			menuViewButton = (FrameLayout) findViewById(R.id.tablet_menu_title_frame);
		else
			menuViewButton = (FrameLayout) findViewById(R.id.menu_title_frame);

		if (menuViewButton != null) {
			TextView menuTitle;
			if (AppDetails.isTablet)
				menuTitle = (TextView) menuViewButton.findViewById(R.id.tablet_menu_title);
			else
				menuTitle = (TextView) menuViewButton.findViewById(R.id.menu_title);

			AppDetails.setFont(menuTitle, "Roboto-Regular");


			menuViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the menu: the flag is flipped first, then the matching animation
					// runs.
					if (AppDetails.isExpanded == false) {
						AppDetails.isExpanded = true;
						ExpandAnimation();
					} else if (AppDetails.isExpanded == true) {
						AppDetails.isExpanded = false;
						CollapseAnimation();
					}
				}
			});
		}

		if (AppDetails.isTablet) {
			AppDetails.backgroundImage = (HubsWebImageView) findViewById(R.id.tablet_backgroundImage);
			listView = (ListView) findViewById(R.id.tablet_left_drawer);
		} else {
			AppDetails.backgroundImage = (HubsWebImageView) findViewById(R.id.backgroundImage);
			listView = (ListView) findViewById(R.id.left_drawer);
		}

		// The list shows the shared static adapter, so both branches above must have created it
		// before this line.
		listView.setAdapter(AppDetails.sidePanelAdapter);
		listView.setOnItemClickListener(new DrawerItemClickListener());

		Intent appLinkIntent = this.getIntent();
		Uri appLinkData = appLinkIntent.getData();

		// Library URLs have their custom scheme swapped for http and go to the controller;
		// "download.xml" is tested first, so a link naming both files is read as an offline
		// download.
		if (appLinkData != null) {
			String linkStr = appLinkData.toString();
			if (!linkStr.equalsIgnoreCase("")) {
				if (linkStr.contains("download.xml")
						|| linkStr.contains("library.xml")) {
					Log.d("Base Activity", "Opened with 3D issue URL: "
							+ linkStr);
					if (AppDetails.evrelioController == null)
						AppDetails.evrelioController = new TdiController();
					if (linkStr.contains("download.xml"))
						AppDetails.evrelioController.readOfflineXML(
								linkStr.replace("threedissue://", "http://"),
								this, null);
					else
						AppDetails.evrelioController.addLibrary(
								linkStr.replace("threedissue://", "http://"),
								!AppDetails.reloadFromWeb);

				} else if (linkStr.contains("hub")) {

					String name = linkStr.replace("threedissuehub://", "");
					AppDetails.hubsCode = name;
				} else {
					Log.d("OPENED WITH INTENT", "UNKNOWN INTENT");
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public void updateWidth(){
		int width;
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);
		width = size.x;
		AppDetails.screenWidth = width;
	}
	
	/**
	 * Looks up the panels for the current layout, with tablets and Kindles sharing the tablet ids,
	 * and publishes the sliding panel in AppDetails. It runs again from loadHomeScreenFragment,
	 * re-attaching the swipe listener and re-showing the web view panel when the flag says it is
	 * open; it never hides that panel.
	 */
	public void configurePanels() {
		if (AppDetails.isTablet || AppDetails.isKindle) {

			AppDetails.backgroundImage = (HubsWebImageView) findViewById(R.id.tablet_backgroundImage);
			menuPanel = (RelativeLayout) findViewById(R.id.tablet_menuPanel);
			slidingPanel = (FrameLayout) findViewById(R.id.tablet_slidingPanel);
			webViewPanel = (FrameLayout) findViewById(R.id.tablet_webViewPanel);
		} else {
			AppDetails.backgroundImage = (HubsWebImageView) findViewById(R.id.backgroundImage);
			menuPanel = (RelativeLayout) findViewById(R.id.menuPanel);
			slidingPanel = (FrameLayout) findViewById(R.id.slidingPanel);
			webViewPanel = (FrameLayout) findViewById(R.id.webViewPanel);
		}
		AppDetails.slidingPanel = (FrameLayout) slidingPanel;

		if (AppDetails.showWebView) {
			webViewPanel.setVisibility(View.VISIBLE);
		}

		slidingPanel.setOnTouchListener(swipe);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open article viewer first, preferring the reader over the external
		// viewer; with the article fragment visible but no viewer open it returns to the home
		// pager. Outside articles, back on the home pager finishes the activity, otherwise it pops
		// the back stack as usual.
		if (AppDetails.hubsArticleFragment != null
				&& AppDetails.hubsArticleFragment.isVisible()) {
			if (AppDetails.showWebView
					&& ((AppDetails.hubsArticleFragment.articleViewer != null && AppDetails.hubsArticleFragment.articleViewer
							.isVisible()) || (AppDetails.hubsArticleFragment.externalArticleViewer != null && AppDetails.hubsArticleFragment.externalArticleViewer
							.isVisible()))) {

				if (AppDetails.hubsArticleFragment.articleViewer != null
						&& AppDetails.hubsArticleFragment.articleViewer
								.isVisible()
						&& AppDetails.hubsArticleFragment.articleViewer
								.canGoBack()) {
					AppDetails.hubsArticleFragment.articleViewer
							.setClosedFromInput();
					AppDetails.hubsArticleFragment.articleViewer.close();
				} else if (AppDetails.hubsArticleFragment.articleViewer != null
						&& AppDetails.hubsArticleFragment.articleViewer
								.isVisible()) {
					AppDetails.hubsArticleFragment.articleViewer
							.setClosedFromInput();
					AppDetails.hubsArticleFragment.articleViewer.close();

				} else {
					// Reached only when the external viewer is the visible one, since the
					// enclosing test needs one of the two to be open.
					AppDetails.hubsArticleFragment.externalArticleViewer
							.setClosedFromInput();
					AppDetails.hubsArticleFragment.externalArticleViewer.close();
				}
			} else {
				loadHomeScreenFragment();
			}
		} else {
			FrameLayout homeScreenPanel;
			if (AppDetails.isTablet)
				homeScreenPanel = (FrameLayout) findViewById(R.id.tablet_pagerPanel);
			else
				homeScreenPanel = (FrameLayout) findViewById(R.id.pagerPanel);

			if (homeScreenPanel.getVisibility() == View.VISIBLE) {
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Brings the home pager back. popBackStackImmediate with flag 0 pops entries above "home_page"
	 * but keeps that one; only when no such entry exists is the fragment added and pushed under
	 * that name. The pager fragment is reused across calls through AppDetails.pagerFragment.
	 */
	public void loadHomeScreenFragment() {
		if (AppDetails.pagerFragment == null)
			AppDetails.pagerFragment = new PagerFragment();
		FragmentManager manager = AppDetails.baseViewController
				.getSupportFragmentManager();
		boolean fragmentPopped = manager.popBackStackImmediate("home_page", 0);

		if (!fragmentPopped) {
			FragmentTransaction ft = manager
					.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			if (AppDetails.isTablet)
				ft.add(R.id.tablet_pagerPanel, AppDetails.pagerFragment,
						"home_page");
			else
				ft.add(R.id.pagerPanel, AppDetails.pagerFragment, "home_page");

			ft.addToBackStack("home_page");
			ft.commit();
		}
		configurePanels();

		if (AppDetails.isTablet) {
			pagerPanel = (FrameLayout) findViewById(R.id.tablet_pagerPanel);
			pagerPanel.setVisibility(View.VISIBLE);
		} else {
			pagerPanel = (FrameLayout) findViewById(R.id.pagerPanel);
			pagerPanel.setVisibility(View.VISIBLE);
		}
		// onCreate reads this flag on restore to decide whether to hide the pager again.
		AppDetails.showPager = true;
	}

	public void hideHomeScreen() {
		if (AppDetails.isTablet) {
			pagerPanel = (FrameLayout) findViewById(R.id.tablet_pagerPanel);
			pagerPanel.setVisibility(View.INVISIBLE);
		} else {
			pagerPanel = (FrameLayout) findViewById(R.id.pagerPanel);
			pagerPanel.setVisibility(View.INVISIBLE);
		}
		AppDetails.showPager = false;
	}

	/**
	 * True only when the "home_page" fragment exists and is visible.
	 */
	public boolean showPanel() {
		PagerFragment homescreen = (PagerFragment) getSupportFragmentManager()
				.findFragmentByTag("home_page");
		if (homescreen != null && homescreen.isVisible())
			return true;
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch is first delivered to the views as usual; the swipe listener's answer, with
		// slidingPanel as the view, is what this method returns.
		super.dispatchTouchEvent(ev);
		return swipe.onTouch(slidingPanel, ev);
	}

	/**
	 * Builds the collapse animation for the sliding panel, and for the web view panel too when it
	 * is shown. The branches differ only in the first relative value passed: 0.25 on large
	 * tablets, 0.65 on 7 inch tablets and Kindles, 0.80 on phones, with 0 as the second.
	 */
	public void CollapseAnimation() {
		if (AppDetails.showWebView) {
			if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
				CollapseAnimation webAnim = new CollapseAnimation(webViewPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, (float) 0.25,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

				CollapseAnimation menuAnim = new CollapseAnimation(
						slidingPanel, panelWidth, Animation.RELATIVE_TO_SELF,
						(float) 0.25, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			} else if (AppDetails.is7inchTablet) {
				CollapseAnimation webAnim = new CollapseAnimation(webViewPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, (float) 0.65,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

				CollapseAnimation menuAnim = new CollapseAnimation(
						slidingPanel, panelWidth, Animation.RELATIVE_TO_SELF,
						(float) 0.65, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			} else {
				CollapseAnimation webAnim = new CollapseAnimation(webViewPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, (float) 0.80,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

				CollapseAnimation menuAnim = new CollapseAnimation(
						slidingPanel, panelWidth, Animation.RELATIVE_TO_SELF,
						(float) 0.80, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			}
		} else {
			if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
				CollapseAnimation menuAnim = new CollapseAnimation(
						slidingPanel, panelWidth, Animation.RELATIVE_TO_SELF,
						(float) 0.25, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			} else if (AppDetails.is7inchTablet) {
				CollapseAnimation menuAnim = new CollapseAnimation(
						slidingPanel, panelWidth, Animation.RELATIVE_TO_SELF,
						(float) 0.65, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			} else {
				CollapseAnimation menuAnim = new CollapseAnimation(
						slidingPanel, panelWidth, Animation.RELATIVE_TO_SELF,
						(float) 0.80, Animation.RELATIVE_TO_SELF, 0,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			}
		}
	}

	/**
	 * Mirror of CollapseAnimation with the two relative values swapped, going from 0 to the
	 * device's fraction; the web view panel moves with the menu only when AppDetails.showWebView
	 * is set.
	 */
	public void ExpandAnimation() {
		if (AppDetails.showWebView) {
			if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
				ExpandAnimation webAnim = new ExpandAnimation(webViewPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.25,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

				ExpandAnimation menuAnim = new ExpandAnimation(slidingPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.25,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

			} else if (AppDetails.is7inchTablet) {
				ExpandAnimation webAnim = new ExpandAnimation(webViewPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.65,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

				ExpandAnimation menuAnim = new ExpandAnimation(slidingPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.65,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

			} else {
				ExpandAnimation webAnim = new ExpandAnimation(webViewPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.80,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

				ExpandAnimation menuAnim = new ExpandAnimation(slidingPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.80,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);

			}
		} else {
			if (AppDetails.isTablet && !AppDetails.is7inchTablet) {
				ExpandAnimation menuAnim = new ExpandAnimation(slidingPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.25,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			} else if (AppDetails.is7inchTablet) {
				ExpandAnimation menuAnim = new ExpandAnimation(slidingPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.65,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			} else {
				ExpandAnimation menuAnim = new ExpandAnimation(slidingPanel,
						panelWidth, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, (float) 0.80,
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
						0);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// State is saved on both pause and stop, so it is written whenever the activity leaves the
		// foreground.
		AppDetails.save(getBaseContext());
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		AppDetails.save(getBaseContext());
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-registers this instance, since a recreated activity must replace the static field
		// other code reaches it through.
		AppDetails.baseViewController = this;

		if (AppDetails.hubsController != null && AppDetails.reloadFromWeb) {
			// The flag is cleared before the task starts, so whichever of onResume and
			// onResumeFragments runs first starts the only refresh.
			AppDetails.reloadFromWeb = false;
			new RefreshTask().execute();
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		AppDetails.baseViewController = this;

		if (AppDetails.hubsController != null && AppDetails.reloadFromWeb) {
			AppDetails.reloadFromWeb = false;
			new RefreshTask().execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@SuppressLint("NewApi")
	public static class ErrorDialogFragment extends DialogFragment {
		// Global field to contain the error dialog
		private Dialog mDialog = null;

		// Default constructor
		@SuppressLint("NewApi")
		public ErrorDialogFragment() {
		}

		// Set the dialog to display
		public void setDialog(Dialog dialog) {
			mDialog = dialog;
		}

		// Return a Dialog to the DialogFragment.
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return mDialog;
		}
	}

	private class RefreshTask extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Returns -1 without a network; otherwise the controller's result, which onPostExecute
			// turns into a toast.
			if (!AppDetails.isNetworkAvailable(getBaseContext()))
				return -1;
			return AppDetails.hubsController.loadCategoriesForPublication();
		}

		@Override
		protected void onProgressUpdate(String... values) {

		}

		@Override
		protected void onPostExecute(Integer result) {
			// 0 and 1 both report success, -2 reports a failed load, and -1 or any other code
			// shows nothing.
			switch (result) {
			case 0:
				AppDetails.writeToast("Articles refreshed");
				break;
			case 1:
				AppDetails.writeToast("Articles refreshed");
				break;
			case -2:
				AppDetails.writeToast("Somthing went wrong, the hub failed to load");
				break;
			default:
				break;

			}
		}
	}

	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The clicked position indexes the adapter's objects list directly, and the article
			// fragment must already exist; the menu then closes if it was open.
			AppDetails.hubsArticleFragment.scrollToCategory(AppDetails.sidePanelAdapter.objects
					.get(position));

			if (AppDetails.isExpanded == true) {
				AppDetails.isExpanded = false;
				CollapseAnimation();
			}
		}
	}
}
