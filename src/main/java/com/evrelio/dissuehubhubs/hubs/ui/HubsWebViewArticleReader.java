package com.evrelio.dissuehubhubs.hubs.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsArticle;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

@SuppressLint("NewApi")
/**
 * Article Reader class which uses a WebView and fragment
 *
 */
public class HubsWebViewArticleReader extends Fragment {

	public static Toast m_currentToast;
	private ImageView backButton;
	/**
	 * True from the moment the progress bar is shown for a main load until continueLoadingWithHTML
	 * hides it; also saved to and restored from the instance bundle.
	 */
	private Boolean loading = false;
	/**
	 * Set when loadArticle runs before onViewCreated has found the progress bar; onViewCreated
	 * then calls loadArticle(null, null, false), which reloads the stored article.
	 */
	private Boolean needsToLoad = false;
	public WebView webView;
	/**
	 * Set by close and setClosedFromInput; onDestroy hides the web panel only when this is true,
	 * so a destroy caused by anything else leaves the panel as it is.
	 */
	private Boolean closedFromUserInput = false;
	private ProgressBar loader;
	private ImageView floatButton;
	/**
	 * HTML of the up-next block; cleared on each load, rebuilt as a side effect of processHtml and
	 * replaced by NextArticleLoader when more articles arrive.
	 */
	private String loadMoreString = "";
	private View topBar;
	private Boolean addToHistory;
	private ArrayList<String> tags;
	/**
	 * Finished page for nextArticle; preCacheNext empties it and only postImageCache fills it, so
	 * a non-empty value always means the images are already inlined.
	 */
	private String prefetchedHtml;
	/**
	 * Last page built by continueLoadingWithHTML; it goes into the instance bundle so
	 * onViewCreated can redisplay it without a download, and close empties it.
	 */
	private String lastHtml = "";
	private HubsArticle nextArticle;
	private HubsArticle article;
	private HubsCategory category;
	private Boolean topImageAvailable = true;
	/**
	 * Set by onPause and onResume; close leaves the fragment in place while this is true.
	 */
	private Boolean paused;
	/**
	 * These four are refilled by shouldOverrideUrlLoading on every link tap, so shareURL always
	 * names the article shown when the share link was tapped.
	 */
	public String catID;
	public String artID;
	public String hubID;
	public String shareURL;
	private float padding = 0;
	/**
	 * Compresses the bitmap to PNG (the quality value does not change PNG output) and returns it
	 * as Base64; DEFAULT mode wraps the text with line breaks. ImageCacher puts the result after a
	 * data:image/png prefix.
	 */
	public String encodeTobase64PNG(Bitmap image) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.PNG, 100, baos);
	    byte[] b = baos.toByteArray();
	    String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

	    return imageEncoded;
	} 
	/**
	 * Same as the PNG variant but re-encodes as JPEG at the highest quality, used for sources
	 * whose URL contains .jpg.
	 */
	public String encodeTobase64JPEG(Bitmap image) {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
	    byte[] b = baos.toByteArray();
	    String imageEncoded = Base64.encodeToString(b,Base64.DEFAULT);

	    return imageEncoded;
	} 
	

	/**
	 * Loads an article from the nextArticle method on the category object and
	 * loads html
	 * 
	 * @param addToHistory
	 */
	public void loadArticle(HubsArticle artArg, HubsCategory catArg,
			Boolean addToHistory) {
		// Kept on the fragment because continueLoadingWithHTML reads it only after the download
		// finishes.
		this.addToHistory = addToHistory;
		loadMoreString = "";
		// The stored pair is replaced only when both arguments are given; a call with nulls, as
		// from onViewCreated or loadNext, reloads the current article.
		if (artArg != null && catArg != null) {
			this.article = artArg;
			this.category = catArg;
		}
		// nextArticle is worked out from the passed category here and is later used for the
		// up-next block and the precache.
		if (artArg != null) {
			nextArticle = catArg.nextArticle(artArg);

			if (nextArticle != null) {
				int size = catArg.currentDownloadedArticles();

				if (catArg.canLoadMore()) {
					// Worked case: with 20 articles downloaded, a next article at position 10
					// passes (10 <= 16) and starts a fetch, while one at 18 does not. Flag 0 tells
					// NextArticleLoader to refresh only the grid.
					if (catArg.positionOfArticle(nextArticle) <= size - 4) {
						Log.d("Hub Article Reader",
								"Should be downloading more articles ahead of user");
						new NextArticleLoader().execute((long) 0);
					}
				}
			} else {
				// With no next article, flag 1 makes NextArticleLoader fill the page's empty
				// upnext div once more articles have arrived.
				int size = catArg.currentDownloadedArticles();
				if (catArg.canLoadMore()) {
					if (catArg.positionOfArticle(artArg) <= size) {
						Log.d("Hub Article Reader",
								"Should be downloading more articles ahead of user");
						new NextArticleLoader().execute((long) 1);
					}
				}
			}
		}
		// The progress bar is shown once per load; when the view has not been created yet, loader
		// is null and the load is deferred through needsToLoad.
		if (article != null && category != null) {
			if (!loading) {
				if (loader == null) {
					needsToLoad = true;
				} else {
					loader.setVisibility(View.VISIBLE);
					loading = true;
				}
			}
			// The download starts even while loading is already true, so repeated calls run
			// several ArticleLoaders at once.
			new ArticleLoader().execute(article);
		} else {
			Log.e("Hubs ArticleViewer",
					"The Article you tried to load was null");
		}

	}

	public boolean canGoBack() {
		return webView.canGoBack();
	}

	public void goBack() {
		webView.goBack();

	}

	/**
	 * Stops loading and pauses the WebView when the fragment is paused
	 */
	public void onPause() {
		// stopLoading halts a page load in progress, and clearHistory empties the back stack, so
		// after a pause back navigation cannot return to earlier articles.
		super.onPause();
		paused = true;
		webView.stopLoading();
		webView.clearHistory();
		webView.onPause();
	}

	public void onStart() {
		super.onStart();
		Log.d("HubsWebViewArticleReader", "onstart");
	}

	public void onResume() {
		super.onResume();
		paused = false;
		Log.d("HubsWebViewArticleReader", "resumed");
	}

	public void onStop() {
		super.onStop();
		Log.d("HubsWebViewArticleReader", "stopped");
	}

	@Override
	/**
	 * Class destroyed so if it was closed by the user then hide the web panel
	 */
	public void onDestroy() {
		// Any exception here, for instance when no view was ever created, is swallowed so that
		// super.onDestroy still runs.
		try {
			if (closedFromUserInput) {
				AppDetails.baseViewController.hideWebPanel();
				closedFromUserInput = false;
			}
			webView.clearHistory();
		} catch (Exception e) {

		}
		super.onDestroy();
		Log.d("HubsWebViewArticleReader", "destroyed");
	}

	// Returns an HTML string displayed the next article button
	private String getloadMoreString(String artId, String imgurl, String title) {
		String loadMoreString = "<br/><a href=\"nexthub://" + artId
				+ "\"><div class='upNextContainer' style='background-image:url("
				+ imgurl
				+ ");'><div class='upNextOverlay'><span class='upNextText'>Up Next:</span><div class='upNextTitle'>"
				+ title + "</div></div></div></a>";

		return loadMoreString;
	}

	/**
	 * Once the html has been downloaded this method is called to process it,
	 * setup the HTML in the webview and start pre-caching the next article
	 * 
	 * @param html
	 *            1) Downloaded html 2) Additional data (optional)
	 */
	private void continueLoadingWithHTML(String... html) {
		// A download can finish after the view is gone; in that case the user gets a toast and
		// nothing is shown.
		if (webView == null) {
			Log.e("HubsWebViewArticleReader", "Web View is null");
			AppDetails
					.writeToast("An error occurred and we could not continue opening the article");
			return;
		}
		// If this is a video it requires additional data
		String add = "";
		// ArticleLoader passes its extraData second: a video description, a google-alerts URL, or
		// an empty string.
		if (html.length > 1) {
			add = html[1];
		}
		// processHtml also overwrites loadMoreString with the block for nextArticle.
		String webString = processHtml(html[0], add, article, nextArticle);
		// Add the history of the article we used to the history (back links)
		if (addToHistory) {
			webView.loadDataWithBaseURL("file:///android_asset/", webString,
					"text/html", "UTF-8", "article://" + article.article_id);
		} else {
			webView.loadDataWithBaseURL("file:///android_asset/", webString,
					"text/html", "UTF-8", null);
		}
		// Start preCaching so the next press of next load will be seamless
		preCacheNext();
		// preCacheNext has already started by now; keeping lastHtml lets a rotation redisplay this
		// page without a new download.
		lastHtml = webString;
		loader.setVisibility(View.GONE);
		loading = false;

	}

	/**
	 * Writes the same keys that onCreateView and onViewCreated read back; if serialisation fails,
	 * the article and category keys are missing and the restore keeps whatever article and
	 * category the fragment already holds.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loading",loading);
        outState.putString("lastHtml",lastHtml);
        webView.saveState(outState);
        try {
			outState.putByteArray("article", AppDetails.serialize(article));
	        outState.putByteArray("category", AppDetails.serialize(category));
		} catch (IOException e) {
			e.printStackTrace();
		} 
    }
	
	
	/**
	 * Only inflates and caches views; listeners and WebView settings are applied later in
	 * onViewCreated.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("HubsWebViewArticleReader", "on Create View");
		// Early restore of the saved flags; onViewCreated reads the same keys again after the view
		// exists.
		if (savedInstanceState != null) {
			lastHtml = savedInstanceState.getString("lastHtml");
			loading = savedInstanceState.getBoolean("loading");
		}
		
		View view = inflater.inflate(R.layout.hubs_webview, container, false);
		backButton = (ImageView) view
				.findViewById(R.id.hubs_webview_expand_button);
		webView = (WebView) view.findViewById(R.id.hubs_webview_webview);
		floatButton = (ImageView) view
				.findViewById(R.id.hubs_webview_floating_button);
		// Raises the floating close button above the WebView so it stays tappable over the page.
		floatButton.bringToFront();
		floatButton.setVisibility(View.VISIBLE);
		topBar = view.findViewById(R.id.hubs_container);
		topBar.setVisibility(View.GONE);

		// Paired with hideWebPanel in onDestroy, which runs only when the user closed the reader.
		AppDetails.baseViewController.showWebPanel();

		return view;
	}

	/**
	 * restoreState reloads the WebView's back and forward list from the bundle that
	 * webView.saveState wrote in onSaveInstanceState.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Restore UI state from the savedInstanceState
		if (savedInstanceState != null && webView != null)
			webView.restoreState(savedInstanceState);
		}
		

	/**
	 * Mark the fragment as closed by the user and was closing itself
	 */
	public void setClosedFromInput() {
		closedFromUserInput = true;
	}

	/**
	 * Closes the fragment
	 */
	public void close() {
		
		// The flag makes onDestroy hide the web panel, and the empty lastHtml keeps a later saved
		// state from redisplaying this article.
		closedFromUserInput = true;
		lastHtml = "";
		webView.stopLoading();
		// A fragment transaction committed after the activity state has been saved throws
		// IllegalStateException, and onPause comes before that point, so while paused the fragment
		// is not removed.
		if (!paused) {
			FragmentManager manager = AppDetails.baseViewController.getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.remove(this);
			ft.commit();
		}
	}

	/**
	 * Once the Layout is created we can safely implement the webViewClient and
	 * the onActivityCreated
	 * 
	 * @param view
	 *            View that created the article
	 * @param savedInstanceState
	 *            Bundle to restore the article state
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// loader is looked up here rather than in onCreateView, which is why loadArticle checks it
		// for null and defers through needsToLoad.
		super.onViewCreated(view, savedInstanceState);
		Log.d("HubsWebViewArticleReader", "On View Created");
		loader = (ProgressBar) view.findViewById(R.id.webview_prog);
		// reset the backButton to be visible
		backButton = (ImageView) view
				.findViewById(R.id.hubs_webview_expand_button);
		backButton.setVisibility(View.VISIBLE);
		// The back button and the floating button both close the reader the same way.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});
		floatButton = (ImageView) view
				.findViewById(R.id.hubs_webview_floating_button);
		floatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				close();
			}
		});

		// wire up the webViewClients
		webView.setWebChromeClient(setupChromeClient());
		webView.setWebViewClient(setupWebViewClient());
		// JavaScript is required for share.js (showSharePanel and hideSharePanel), the iframe
		// overlay script in onPageFinished and the up-next update in NextArticleLoader.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(true);
		// With overview mode on and the wide viewport off, the page is laid out at the WebView's
		// own width.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(false);

		webView.getSettings().setBlockNetworkImage(false);
		webView.getSettings().setBlockNetworkLoads(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath(
				webView.getContext().getFilesDir().getPath()
						+ "/database");
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setAllowFileAccess(true);

		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// From API 11 the WebView renders in a software layer.
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			try {
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			} catch (Exception e) {
			}
		}
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Restores the article, category, flags and back stack that onSaveInstanceState wrote; a
		// deserialisation error leaves article and category unchanged.
		if(savedInstanceState != null) {
			try {
				article = (HubsArticle) AppDetails.deserialize(savedInstanceState.getByteArray("article"));
				category = (HubsCategory) AppDetails.deserialize(savedInstanceState.getByteArray("category"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			loading = savedInstanceState.getBoolean("loading");
			lastHtml = savedInstanceState.getString("lastHtml");
			webView.restoreState(savedInstanceState);			
		}
		if(loading == null) {
			loading = false;
		}
		// getString returns null when the key is missing from the bundle, and the equalsIgnoreCase
		// call below needs a non-null string.
		if(lastHtml == null) {
			lastHtml = "";
		}
	
		// Completes a load that loadArticle deferred because loader did not exist yet.
		if (needsToLoad) {
			needsToLoad = false;
			loadArticle(null, null, false);
		}
		if(!lastHtml.equalsIgnoreCase("")) {
			
			webView.loadDataWithBaseURL("file:///android_asset/", lastHtml, "text/html", "UTF-8", null);
			loader.setVisibility(View.GONE);
		} 
	}

	/**
	 * onShowCustomView receives the full-screen view for embedded media; when it is a FrameLayout
	 * whose focused child is a VideoView, that video is taken out of the frame and started.
	 */
	private WebChromeClient setupChromeClient() {
		WebChromeClient chromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				super.onShowCustomView(view, callback);
				if (view instanceof FrameLayout) {
					FrameLayout frame = (FrameLayout) view;
					if (frame.getFocusedChild() instanceof VideoView) {
						VideoView video = (VideoView) frame.getFocusedChild();
						frame.removeView(video);
						video.start();
					}
				}
			}

			@Override
			public void onHideCustomView() {
				super.onHideCustomView();
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// WebView progress runs from 0 to 100 and is fed straight into the progress bar.
				loader.setProgress(progress);
			}
		};
		return chromeClient;
	}

	/**
	 * Opens the url in the YouTube app if installed, otherwise with any
	 * matching app
	 * 
	 * @param url
	 *            URL to pass to the intent
	 */
	public static void viewYoutube(Context context, String url) {
		// Prefers the YouTube app through viewWithPackageName and falls back to any app that
		// handles the URL.
		String packageName = "com.google.android.youtube";
		viewWithPackageName(context, url, packageName);
	}

	public static void viewWithPackageName(Context context, String url,
			String packageName) {
		try {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			// The intent is tied to the package only when that app is installed; otherwise the
			// system picks a handler.
			if (isAppInstalled(context, packageName)) {
				viewIntent.setPackage(packageName);
			}
			// If the start throws, for example because no activity accepts the pinned intent, the
			// same URL is started again without a package.
			context.startActivity(viewIntent);
		} catch (Exception e) {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			context.startActivity(viewIntent);
		}
	}

	/**
	 * Checks to see if the App is installed
	 * 
	 * @param context
	 *            The Context
	 * @param packageName
	 *            the name of the app to check
	 * @return If the app is installed
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed; only
		// success or that exception is used, not the returned details.
		PackageManager packageManager = context.getPackageManager();
		boolean installed = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public WebViewClient setupWebViewClient() {
		WebViewClient viewClient = new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith("article://")) {
					// If this is an article we want to load the particular
					// article directly
					String id = url.replace("article://", "");
					HubsArticle art = category.getArticleWithId(id);

					if (art != null) {
						loadArticle(art, category, false);
					} else {
						Log.e("Web View", "Closing to avoid crash");
						close();
					}
				}
				if (loader != null) {
					loader.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView view, String url) {

				// For video and slideshow pages, each iframe gets a transparent absolutely placed
				// link over it that points at iframe.src. A tap on the embed then becomes a
				// navigation to that URL, which shouldOverrideUrlLoading sends to viewYoutube for
				// youtube.com or to an external intent for player.vimeo.
				if (article.contentType.equalsIgnoreCase("youtube")
						|| article.contentType.equalsIgnoreCase("vimeo")
						|| article.contentType.equalsIgnoreCase("slideshare")) {
					String javascript = "javascript:var iframes = document.getElementsByTagName('iframe');"
							+ "for (var i = 0, l = iframes.length; i < l; i++) {"
							+ "   var iframe = iframes[i],"
							+ "   a = document.createElement('a');"
							+ "   a.setAttribute('href', iframe.src);"
							+ "   d = document.createElement('div');"
							+ "   d.style.width = iframe.offsetWidth + 'px';"
							+ "   d.style.height = iframe.offsetHeight + 'px';"
							+ "   d.style.top = iframe.offsetTop + 'px';"
							+ "   d.style.left = iframe.offsetLeft + 'px';"
							+ "   d.style.position = 'absolute';"
							+ "   d.style.opacity = '0';"
							+ "   d.style.filter = 'alpha(opacity=0)';"
							+ "   d.style.background = 'black';"
							+ "   a.appendChild(d);"
							+ "   iframe.offsetParent.appendChild(a);" + "}";
					view.loadUrl(javascript);
				}
				if (loader != null) {
					loader.setVisibility(View.INVISIBLE);
				}
				super.onPageFinished(view, url);
			}

			// Requests are not altered; the default handling is returned.
			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
					
					return super.shouldInterceptRequest(view, url);
				
			}

			@Override
			/**
			 * Allows the user to click on a url and load them into an external or internal browser
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Intercept custom URLs before the webview loads them
				hubID = AppDetails.hubsCode;
				// Worked value: hub code abc, category 7 and article 42 give a shareURL ending in
				// /abc/section/7/article/42, built before any branch so loadFB and loadTWT share
				// the article now shown.
				catID = category.getCategoryId();
				artID = article.article_id;
				shareURL = "http://hubs.example/" + hubID + "/section/"
						+ catID + "/article/" + artID;
				
				Log.i("Hubs Article Reader", "Checking url for loading: " + url);
				if (url.startsWith("tel:")) {
					// Load the dialer
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse(url));
					startActivity(intent);
				} else if (url.contains("article://")) {
					// If this is an article we want to load the particular
					// article directly
					String id = url.replace("article://", "");
					HubsArticle art = category.getArticleWithId(id);

					if (art != null) {
						loadArticle(art, category, false);
					} else {
						close();
					}
				} else if (url.contains("file://") && !url.contains("file:///")) {
					// Ignore file:// urls if it doesn't contain file:///
					return true;
				} else if (url.contains("nexthub://")) {
					// Custom url for loading the next article
					loadNext();
				/*Opens fb sharing window */	
				} else if(url.contains("fbshare://"))  {
					loadFB();
				}else if(url.contains("tweet://"))  {
					loadTWT();					
		    	}else if(url.contains("plus.google.com"))  {						
				startActivity(  
					    new Intent(Intent.ACTION_VIEW,   
					    Uri.parse(url))); 
		    	}else if(url.contains("http://pinterest.com"))  {		
		    		Log.i("Hubs Article Reader", "PIN PIN");
				startActivity(  
			    new Intent(Intent.ACTION_VIEW,   
			    Uri.parse(url))); 
	    	}else if(url.contains("threedissueinternal://")){
					url = url.replace("threedissueinternal://", "http://");
					Log.i("Hubs Article Reader", "Found external link: " + url);
					startActivity(
							new Intent(Intent.ACTION_VIEW, 
							Uri.parse(url)));
				}  else if (url.contains("threedissueinternals://")){
					url = url.replace("threedissueinternals://", "https://");
					Log.i("Hubs Article Reader", "Found external link: " + url);
					startActivity(
							new Intent(Intent.ACTION_VIEW, 
							Uri.parse(url)));
				}else if (url.contains("youtube.com")) {
					viewYoutube(AppDetails.baseViewController, url);
				} else if (url.contains("player.vimeo")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					// Any URL no branch claims is loaded in this WebView explicitly.
					view.loadUrl(url);
				}
				// Returning true for every URL means the WebView never navigates on its own; only
				// the explicit loadUrl above loads a page in place.
				return true;
			}
			
			
			
			
			@Override
			public void onLoadResource(WebView view, String url) {
				
				//convert slightly odd links to normal web links.
				if(url.contains("file://") && !url.contains("file:///")){
					url = url.replace("file://", "http://");
				}
				super.onLoadResource(view, url);
			}
		};
		return viewClient;
	}


	private void loadFB(){
		Log.d("FBSHARE","fbShare");
		// shareURL was set by shouldOverrideUrlLoading on the same tap that led here and is
		// appended without encoding.
		String fbUrl = "https://www.facebook.com/sharer/sharer.php?u="+ shareURL;
		Uri uri = Uri.parse(fbUrl);
		Intent browser  = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browser);
	}
	private void loadTWT(){
		String msg = article.getSummary();
		// Worked case: a 150-character summary becomes its first 97 characters plus ... giving
		// 100, while a 99-character summary is left whole; Uri.encode then percent-encodes the
		// text for the query.
		if(msg.length()>=100)
		{
			msg = msg.substring(0, 97);
			msg = msg + "...";
		}
		String tweetUrl = "https://twitter.com/intent/tweet?text="+Uri.encode(msg)+"&url=" + shareURL;
		Uri uri = Uri.parse(tweetUrl);
		Intent browser  = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browser);
	}
	private void loadGLG(){
		String googPUrl = "https://plus.google.com/share?url=" + shareURL;
		Uri uri = Uri.parse(googPUrl);
		Intent browser  = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browser);
	}
	private void loadPin(){
		String msg = article.getSummary();
		String img = article.imageURL;
		String pintUrl = "http://www.pinterest.com/pin/create/button/?" + "url=" + shareURL + "&media=" + img + "&description=" + msg;
		try {
			pintUrl = URLEncoder.encode(pintUrl, "UTF-8");		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.parse(pintUrl);
		Intent browser  = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(browser);
	}
	/**
	 * Loads the next article from the current one
	 */
	private void loadNext() {
		// Fast path: when the precached page is ready it is shown at once with a slide-in from the
		// bottom; otherwise the next article is loaded in full.
		if (prefetchedHtml != null
				&& !prefetchedHtml.equalsIgnoreCase("")) {
			webView.loadUrl("about:blank");		
			webView.measure(webView.getWidth(), webView.getHeight());		
			float height =  webView.getMeasuredHeight();		
			// Measures the current WebView height and slides the view from that offset up to 0
			// over 900 ms, with fill-after keeping it at its final position.
			TranslateAnimation slide = new TranslateAnimation(0, 0, height, 0);
			slide.setDuration(900);
            		slide.setFillAfter(true);
			webView.startAnimation(slide);			
			this.addToHistory = true;
			loadMoreString = "";
			// Moves forward one article, then repeats the prefetch-more checks from loadArticle
			// for the new position.
			if (nextArticle != null && category != null) {
				article = nextArticle;
			}
			if (article != null) {
				nextArticle = category.nextArticle(article);

				if (nextArticle != null) {
					int size = category.currentDownloadedArticles();

					if (category.canLoadMore()) {
						if (category.positionOfArticle(nextArticle) <= size - 4) {

							new NextArticleLoader().execute((long) 0);
						}
					}
				} else {
					int size = category.currentDownloadedArticles();
					if (category.canLoadMore()) {
						if (category.positionOfArticle(article) <= size) {

							new NextArticleLoader().execute((long) 1);
						}
					}
				}
			}
			if (article != null && category != null) {

				if (!loading) {
					if (loader == null) {
						needsToLoad = true;
					} else {
						loader.setVisibility(View.VISIBLE);
						loading = true;
					}
				}
				// Shows the precached page, whose up-next block postPreCache built for the article
				// after this one.
				webView.loadDataWithBaseURL("file:///android_asset/",
						prefetchedHtml, "text/html", "UTF-8",
						"article://" + article.article_id);
				// Starts the precache for the new nextArticle, which also empties prefetchedHtml
				// so this page is not shown twice.
				preCacheNext();
			}

		} else {
			// When nextArticle is null, loadArticle keeps the current pair and reloads the current
			// article.
			this.loadArticle(nextArticle, category, true);

		}
	}

	/**
	 * Preloads the next article so that when the user clicks to open it it will
	 * already be prepared
	 */
	private void preCacheNext() {
		// Emptied first so loadNext cannot show an older precached page while the new one
		// downloads; if the download fails it stays empty and loadNext falls back to a full load.
		prefetchedHtml = "";
		if (nextArticle != null) {
			ArticleLoader preCacheTask = new ArticleLoader();
			preCacheTask.preCache = true;
			preCacheTask.execute(nextArticle);
		}
	}

	/**
	 * Processes the prefetched html of the next article
	 * 
	 * @param html
	 *            HTML to process (from the ArticleLoader event)
	 */
	private void postPreCache(String... html) {
		// If this was a video we need to get the extra data
		String add = "";
		// processHtml is called with the article after nextArticle, so the precached page's
		// up-next block points one step further ahead; this call also overwrites loadMoreString.
		if (html.length > 1) {
			add = html[1];
		}

		// Process for the next bottom panel which shows up once this one has
		// been seen
		String webString = processHtml(html[0], add, nextArticle,
				category.nextArticle(nextArticle));

		// Embed the images into the html in a background task
		new ImageCacher().execute(webString);
	}

	/**
	 * Called from the ImageCacher Loader once its download the Image
	 * 
	 * @param html
	 *            Downloaded html with embedded images
	 */
	private void postImageCache(String... html) {
		// The only place prefetchedHtml receives a page, and only after ImageCacher has finished.
		prefetchedHtml = html[0];
	}

	/**
	 * Processes the html to include the css and make sure the response is valid
	 * html object
	 * 
	 * @param html
	 *            HTML to be processed
	 * @param add
	 *            Additional data needed by the article e.g. a description (if
	 *            available)
	 * @return String of valid HTML
	 */
	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	private String processHtml(String html, String add, HubsArticle article,
			HubsArticle nextArticle) {
		// finalDate keeps the raw date text unless the parse below succeeds.
		String origDate = article.getDate();
		String finalDate = origDate;

		// Add the top image to the HTML if its available
		String topImage = "";
		String fontcss = "<style type='text/css'>"
				+ "@font-face {"
				+ "font-family:'Roboto-Black';"
				+ "src: url('fonts/Roboto-Black.ttf');"
				+ "}"
				+ "@font-face {"
				+ "font-family:'Roboto-Light';"
				+ "src: url('fonts/Roboto-Light.ttf');"
				+ "}"
				+ "@font-face {"
				+ "font-family:'Roboto-Bold';"
				+ "src: url('fonts/Roboto-Bold.ttf');"
				+ "  font-weight: bold;" + "}" + "@font-face {" + "font-family:'Arimo';" + "src: url('fonts/Arimo-Regular.ttf');" + "}" + "</style>";

		// If there is an upcoming article render the button section at the
		// bottom
		if (nextArticle != null) {
			// The wrapper div with id upnext is always written, even when empty, so
			// NextArticleLoader can fill it later through getElementById.
			String imgurl = "";
			if (nextArticle.getImageURI() != null) {
				imgurl = nextArticle.getImageURI().toString();
			}
			loadMoreString = "<div id='upnext'>"
					+ getloadMoreString(nextArticle.getID(), imgurl,
							nextArticle.getTitle()) + "</div>";
		} else {
			loadMoreString = "<div id='upnext'></div>";			
		}

		// Get the date of the article and format it for the reader
		try {
			// Expects a weekday, the day followed by th and a space, an English month name and the
			// year. The th is removed before parsing. On success the month, abbreviated on phones
			// and full on tablets, is followed by the day, th and the year. A day written with st,
			// nd or rd does not parse, and the raw text is kept.
			origDate = origDate.replace("th ", " ");
			SimpleDateFormat read = new SimpleDateFormat("EEEE dd MMMM yyyy",
					Locale.ENGLISH);
			Date date = read.parse(origDate);

			if (AppDetails.isTablet) {
				// Without a Locale argument the month names come from the device's default locale.
				SimpleDateFormat df = new SimpleDateFormat("MMMM d");
				origDate = df.format(date);
			} else {
				SimpleDateFormat df = new SimpleDateFormat("MMM d");
				origDate = df.format(date);
			}

			origDate += "th ";
			SimpleDateFormat df = new SimpleDateFormat("yyyy");
			origDate += df.format(date);

			finalDate = origDate;
		} catch (ParseException e) {
			// Errors mean they have set incorrect date (or its missing) and so
			// we ignore it
		}
		// Build the header with the category and title
		String headerString;
			
			// Four header layouts: no usable image URI (none or no //) or a video or slideshow
			// gives the compact header, tablets get the title with 26px bottom padding, and other
			// phone articles get a title bar filled with the category colour.
			if (article.getImageURI() == null
					|| !(article.getImageURI().toString().contains("//"))
					
					) {
				headerString = "<div class='headContainer2'><div style='padding-bottom:1px;'><div class=\"catname\" style='color:"+category.colorString+"; padding-top:55px;'>"
						+ category.getTitle() + "</div><div class=\"arttitle\" >"+ article.title + "</div></div></div>"; 
				
				

			} else {
				if (AppDetails.isTablet) {

					headerString = "<div class='headContainer2'><div style='padding-bottom:26px;'><div class=\"catname\" style='color:"+category.colorString+"; padding-top:55px;'>"
							+ category.getTitle() + "</div><div class=\"arttitle\" >"+ article.title + "</div></div></div>";

				} else if (article.contentType
						.equalsIgnoreCase("youtube")
						|| article.contentType
								.equalsIgnoreCase("vimeo")
						|| article.contentType
								.equalsIgnoreCase("slideshare")) {
					headerString = "<div class='headContainer2'><div style='padding-bottom:1px;'><div class=\"catname\" style='color:"+category.colorString+"; padding-top:55px;'>"
							+ category.getTitle() + "</div><div class=\"arttitle\" >"+ article.title + "</div></div></div>";
					
				} else {
					headerString = "<div class='headContainer'><div style='background-color:"+ category.colorString
							+ "; padding-left:4px;'><div class='headTextContainer'><div class=\"arttitle\" >"
							+ article.title + "</div></div></div></div>";
				}

			}

		// calculate context URL
		String link;
		// The shared link is the article's optionUrl when present, otherwise the hub's own article
		// path under baseURL.
		if (article.optionUrl != null && !article.optionUrl.equalsIgnoreCase("")) {
			link = article.optionUrl;
		} else {
			link = AppDetails.baseURL + AppDetails.hubsCode
					+ "/section/" + category.getCategoryId()
					+ "/article/" + article.getID();

		}
		String imgUrl = "";
		if (article.imageURL != null
				&& !article.imageURL.equalsIgnoreCase("")) {
			imgUrl = article.imageURL;
		}
		String urlParams;
		urlParams = link;
		// Link, image and summary are each URL-encoded for the Pinterest query; UTF-8 is always
		// supported in Java, so the fallback to the bare link is not reached.
		try { urlParams = URLEncoder.encode(link, "UTF-8") + "&media=" + URLEncoder.encode(imgUrl, "UTF-8") + "&description=" + URLEncoder.encode(article.summary, "UTF-8");} catch (UnsupportedEncodingException e1) { e1.printStackTrace();}

		// Build date container
		String close = "<td class='dateCell' onClick='hideSharePanel()'><img class='Tableicon' src='shareWIcons/sc_close.png'/></td>";
		String facebook = "<td class='dateCell'>" + "<a class='stealth' href='fbshare://" + article.getID() +"'>"+"<img class='Tableicon' src='shareWIcons/sc_facebook.png'/></a></td>";
		String twitter = "<td class='dateCell'>"+"<a class='stealth' href='tweet://" + article.getID() +"'>"+"<img class='Tableicon' src='shareWIcons/sc_twitter.png'/></a></td>";
		String google = "<td class='dateCell'>" + "<a class='stealth'" +"href='https://plus.google.com/share?url=" + link +"'>"+"<img class='Tableicon' src='shareWIcons/sc_google.png'/></a></td>";
		String pinterest = "<td class='dateCell'>" + "<a class='stealth' " +"href='http://pinterest.com/pin/create/button/?url=" + urlParams +"'>"+"<img class='Tableicon' src='shareWIcons/sc_pinterest.png'/></td>";
		String shareBar = "<div class='sharediv' id='sharePanel'>"
				+"<table class='dateTable' height='100%%'>"
				+ close
				+ facebook
				+ twitter
				+ google
				+ pinterest
				+"<tr class='dateRow'></tr>"
				+"</table></div>";
		String dateString; 
		// Articles with an external optionUrl get a link to the original page; the others get a
		// share icon that toggles the sharePanel through share.js.
		if (article.optionUrl != null && article.optionUrl.contains("//")){
			dateString = "<div class='dateContainer'>"
				+"<table class='dateTable' height='100%'>"
				+"<tr class='dateRow'>"
				+"<td class='dateCell' wrap='nowrap' style='padding-right:17px;'>"
				+"<img class='Tableicon' src='shareWIcons/calendar.png' style='margin-left:0px !important;'/>" + finalDate +"</td>"
				+"<td class='dateCell'>"
				+"<img class='Tableicon' src='shareWIcons/share_android.png'/>"
				+"</td>"
				+"<td class='dateCell'>"
				+"<a class='stealth' href='" + article.optionUrl +"'><img class='Tableicon' src='shareWIcons/original_article.png'/></a>"
				+"</td>"
				+"</tr>"
				+"</table></div>";
				
		} else {
			dateString = "<div id='mainDiv' class='dateContainer'>"
				+"<div class='tableHolder' id='tablePanel'>"
				+"<table class='dateTable' height='100%'>"
				+"<tr class='dateRow'>"
				+"<td class='dateCell' style='padding-right:17px;'>" +"<img class='Tableicon' src='shareWIcons/calendar.png' style='margin-left:0px !important;'/>"+ finalDate +"</td>"
				+"<td class='dateCell' onClick='showSharePanel()' >" + "<img class='Tableicon' src='shareWIcons/share_android.png'/></td>"
				+"</tr>"
				+"</table>"
				+"</div>"
				+ shareBar + "</div>";
		}
		// The wide top image is used only for non-video content with an imageURL, and the fixed
		// token is stripped from that URL first.
		if (article.imageURL != null
				&& !article.imageURL.equalsIgnoreCase("")
				&& !article.contentType.equalsIgnoreCase("youtube")
				&& !article.contentType
						.equalsIgnoreCase("vimeo")
				&& !article.contentType
						.equalsIgnoreCase("slideshare")) {
			String image = article.imageURL;
			image = image.replaceAll("tdinoscale ", "");

			topImage = "<div class='topImage' style=\"background-image:url("
					+ image + ");\"></div>";
		}

		// Remove duplicate image if applicable
		String s = html;

		// Drops only the first img tag in the body, whether or not a top image was added above.
		s = s.replaceFirst("[<](/)?img[^>]*[>]", "");

		// Set the video height for embed to different values
		String vidHeight = "280px";
		// Embed height is 280px on phones and on 7-inch tablets in portrait, and 480px on all
		// other tablets.
		if (AppDetails.isTablet) {
			if(AppDetails.is7inchTablet && (!AppDetails.landscape)) {
				vidHeight = "280px";
			} else {
				vidHeight = "480px";
			}
		} 

		// On tablets, text articles also get the article image as an inline box before the body;
		// this reads imageURL without a null check.
		if (article.contentType.equalsIgnoreCase("articles")
				|| article.contentType.equalsIgnoreCase("email")
				|| article.contentType.equalsIgnoreCase("google-alerts")) {
			if (AppDetails.isTablet) {
				String image = article.imageURL;
				image = image.replace("tdinoscale ", "");
				String inlineimage = "<div class='inlineImagebox'><div class='inlineImage' style=\"background-image:url("
						+ image + ");\"></div></div>";
				s =  inlineimage + s;
			}
		} else if (article.contentType.equalsIgnoreCase("youtube")) {
			// For YouTube the downloaded body is the video id from yt_video_id, so it is placed
			// into the embed URL and the description from add is put below the player.
			String yt = s;
			yt = "<iframe width=\"100%\" height='"+vidHeight+"' src=\"http://www.youtube.com/embed/"
					+ yt + "\" frameborder=\"0\" background-image=\"/static_views/Video.png\" allowfullscreen></iframe>";
			String des = add;
			s = "<div><div align='center'>" + yt + "</div>" + des + "</div>";
		} else if (article.contentType
				.equalsIgnoreCase("vimeo")) {
			String yt = s;
			yt = "<iframe src=\"http://player.vimeo.com/video/"
					+ yt
					+ "\" width=\"100%\" height='"+vidHeight+"' frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
			String des = add;
			s = "<div><div align='center'>" + yt + "</div>" + des + "</div>";
		} else if (article.contentType
				.equalsIgnoreCase("slideshare")) {
			// The slideshow header is the article image wrapped in a link to optionUrl; the
			// downloaded body is not used, and the description links to optionUrl.
			String des = add;
			// Add header image
			 String yt = "<div width='100%' style='height:"+vidHeight+" !important;'>"
			 	+"<a class='stealth' href='" + article.optionUrl + "'>"
			 	+ "<div width='100%' style='height:100% !important; background-size: 100% 100%; background-repeat: no-repeat; background-image:url("+article.getImageURI().toString()+");'"+" />"
				+ "</a></div>";
			
			des = "<br/><a class=\"slide\" href=\"" + article.optionUrl
					+ "\" target=\"_blank\">" + des
					+ "</a> from <a class=\"slideuser\" href=\"" + "http://www.slideshare.net/" + article.title+"\">" + article.username + "</a> ";
			s = "<div><div align='center'>" + yt + "</div>" + des + "</div>";
		}
		
		// Add a push div at the bottom of the article
		String push = "<div class='push' ></div>";

		// Wrap the content
		s = "<div class='contentWrapper'>" + s + "</div>";

		// Add CSS and additional HTML elements
		String cssName = "mobile.css";
		if (AppDetails.isTablet) {
			cssName = "tablet.css";
		}
		// Page order: share.js, fonts, the css chosen by device type, top image, header, date and
		// share bar, content, push spacer, then the up-next block outside the main container.
		String webString = "<html><head>"
				+"<script src='share.js'></script>"
				+ fontcss
				+ "<link rel='stylesheet' type='text/css' href='" + cssName + "'>" + "</head><body><div class='mainContainer'>" + topImage + headerString + dateString
				+" <div class=\"t4\">"
				+ s 
				+"</div>" 
				+ push
				+"</div>"
				+ loadMoreString
				+"</body></html>";
		webString = webString.replace("href=\"http://","href=\"threedissueinternal://");
		webString = webString.replace("href=\"https://","href=\"threedissueinternals://");
		webString = webString.replace("src=\"//", "src=\"http://");
		webString = webString.replace("src='//", "src='http://");
		webString = webString.replace("url(//", "url(http://");
		webString = webString.replace("target=\"_blank\"", "");//replace all target=_blank
		return webString;
	}

	/**
	 * Class for manually setting the src items for all images in the html
	 * 
	 * This will be pre-loaded
	 * 
	 */
	private class ImageCacher extends AsyncTask<String, String, String> {
		/**
		 * Runs on a background thread because every image is fetched over the network.
		 */
		@Override
		protected String doInBackground(String... params) {
			String html = cacheImages(params[0]);
			return html;
		}

		protected void onPostExecute(String html) {
			if (html != null) {
				postImageCache(html);
			}

		}

		private String cacheImages(String html) {
			String output = html;
			// Only quoted src attributes match, so CSS url() backgrounds such as the top image are
			// left as remote URLs.
			Pattern p = Pattern.compile("src\\s*=\\s*['\"]([^'\"]+)['\"]",
					Pattern.CASE_INSENSITIVE);
			ArrayList<String> allMatches = new ArrayList<String>();
			Matcher m = p.matcher(output);
			while (m.find()) {
				allMatches.add(m.group());
			}
			for (String s : allMatches) {
				String imgSrc = s.replace("src=", "").replace("\"", "")
						.replace("'", "").replace(">", "").replace("<", "");
				String newURL = imgSrc;
				// The choice between PNG and JPEG depends only on whether .png or .jpg appears
				// anywhere in the URL.
				if (newURL.contains(".png") || newURL.contains(".jpg")) {
					Log.e("Image Cacher", "Found URL" + newURL);
					// Download and embed as a data url

					try {
						URL url = new URL(newURL);
						URLConnection conn = url.openConnection();
						InputStream is = conn.getInputStream();
						Bitmap bmp = BitmapFactory.decodeStream(is);
						is.close();
						String base;
						if(newURL.contains(".png")) {
							base = encodeTobase64PNG(bmp);
							newURL = "data:image/png;base64," + base;
						} else {
							base = encodeTobase64JPEG(bmp);
							newURL = "data:image/jpeg;base64," + base;
						}
						
						// replace swaps every occurrence of that URL in the page, so repeated
						// images are fetched once per match but all end up embedded.
						output = output.replace(imgSrc, newURL);

					} catch (Exception e) {
						// Failed download don't allow the article to crash
					}
				}
			}

			return output;
		}
	}

	/**
	 * Asynchronous task used for downloading the HTML of an article
	 */
	private class ArticleLoader extends
			AsyncTask<HubsArticle, String, String> {
		/**
		 * Set on the background thread and read by getHtml and onPostExecute.
		 */
		private HubsArticle inputArticle;
		/**
		 * Filled by getHtml for the content type and passed on as the second argument to
		 * continueLoadingWithHTML or postPreCache.
		 */
		private String extraData;
		/**
		 * Set by preCacheNext before execute; it sends the result to postPreCache instead of
		 * displaying it.
		 */
		private Boolean preCache = false;

		@Override
		protected String doInBackground(HubsArticle... params) {
			inputArticle = params[0];
			String id = inputArticle.article_id;
			// Slideshow articles are requested with an s appended to their id.
			if (inputArticle.contentType.equals("slideshare")) {
				id += "s";
			}
			
			// Builds the request from the category's hub URL, hub id, category id and article id
			// plus an appkey parameter.
			String jsonUrl = category.hubsUrl + category.hubId + "/category/" +  category.getCategoryId() + "/article/" + id + "?appkey=YOUR_APP_KEY";

			String html = getHtml(jsonUrl);
			return html;
		}

		protected void onProgressUpdate(String... strings) {

		}

		/**
		 * When the Async task is completed we need to process the downloaded
		 * html
		 */
		protected void onPostExecute(String html) {

			// A main load that succeeds is displayed, a failed precache is dropped silently, and a
			// failed main load shows a toast and closes the reader.
			if (html != null && !preCache) {
				continueLoadingWithHTML(html, extraData);
			} else if(preCache) {
				if (html != null) {
					postPreCache(html, extraData);
				}
			} else if (inputArticle != null) {
				Toast.makeText(AppDetails.baseViewController.getBaseContext(),
						"Sorry, the article failed to load", Toast.LENGTH_SHORT)
						.show();
				setClosedFromInput();
				close();
			}

		}

		/**
		 * Returns the article's body field for its content type, or null on a non-200 status, an
		 * empty body, an unknown content type, or any exception.
		 */
		private String getHtml(String urlString) {
			String html = "";
			try {
				URI url = new URI(urlString);
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				request.setHeader("Accept", "application/json");
				HttpResponse response;
				response = httpclient.execute(request);
				String jsonString;
				JSONObject jObject;
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					BufferedReader input = new BufferedReader(
							new InputStreamReader(is));

					StringBuilder sb = new StringBuilder();
					String line = null;
					// Lines are joined with newline characters before the JSON is parsed.
					while ((line = input.readLine()) != null) {
						sb.append(line + "\n");
					}
					jsonString = sb.toString();
				
					jObject = new JSONObject(jsonString);
					// Every content type reads its fields from the item object of the response.
					JSONObject item = (JSONObject) jObject.get("item");
				
					// Text, email and alert articles use bodyZ; YouTube and Vimeo return the video
					// id and slideshows the image URL, each with its description as extraData.
					if (inputArticle.contentType.equals("articles") || inputArticle.contentType.equals("email")) {
						html = item.isNull("bodyZ") ? "" : item.get("bodyZ").toString();	
		
						extraData = "";										
					} else if (inputArticle.contentType.equals("google-alerts")) {
						html = item.isNull("bodyZ") ? "" : item.get("bodyZ").toString();
						extraData = item.get("url").toString();
					} else if (inputArticle.contentType.equals("youtube")) {
						html = item.get("yt_video_id").toString();
						extraData = item.get("description").toString();
					}  else if (inputArticle.contentType.equals("vimeo")) {
						html = item.get("video_id").toString();
						extraData = item.get("description").toString();
					} else if (inputArticle.contentType.equals("slideshare")) {
						html = item.get("image").toString();
						extraData = item.get("description").toString();	
					}
					
					// Empty html means the article failed to load
					if (html.equalsIgnoreCase("")) {
						// An empty body counts as a failure, so onPostExecute shows the error or
						// skips the precache.
						return null;
					}
					
				}
				else {
					Log.d("Hubs Article Reader", "Failed to load Article html");
					return null;		
				}
				return html;
			} catch (Exception e) {
				// An error means no html (will show unable to load article)
				return null;
			}
			
		}
	}

	/**
	 * Asynchronous task used for downloading more articles of the category
	 */
	private class NextArticleLoader extends AsyncTask<Long, String, Long> {
		/**
		 * category.getMoreArticles runs off the main thread, and the flag is passed through
		 * unchanged to onPostExecute.
		 */
		@Override
		protected Long doInBackground(Long... params) {
			category.getMoreArticles();
			return params[0];
		}

		protected void onProgressUpdate(String... strings) {

		}

		/**
		 * When the Async task is completed refresh the grid and, if requested,
		 * the next article button
		 */
		protected void onPostExecute(Long p) {
			// The grid adapter is told that the list changed, and any exception in this block
			// leaves both the grid and the page as they are.
			try {
				if (AppDetails.articleGridAdapter != null) {
					AppDetails.articleGridAdapter.notifyDataSetChanged();
				}
				// Update the next article button
				if (p == 1) {
					// Flag 1 means the reader had no next article when the fetch began; if there
					// is still none, the call on nextArticle throws and the catch leaves the page
					// unchanged.
					nextArticle = category.nextArticle(article);
					String imgurl = (nextArticle.getImageURI() != null) ? nextArticle.getImageURI().toString() : "";
					loadMoreString = ""
							+ getloadMoreString(nextArticle.getID(), imgurl,
									nextArticle.getTitle());
					// JSONObject.quote turns the block into a quoted and escaped JavaScript
					// string, so the script can replace the upnext div's contents in the page
					// already shown.
					final String javascript = "javascript:document.getElementById('upnext').innerHTML = " + JSONObject.quote(loadMoreString) + ";";
					webView.loadUrl(javascript);
				}
			} catch (Exception e) {

			}
		}

	}
}
