/*
 * Shows one article's URL in a WebView inside the base activity's web panel. loadArticle records
 * the article and category and either loads at once or, when the view isn't built yet, sets
 * needsToLoad so onViewCreated finishes the load after configuring the WebView. continueLoading
 * chooses the URL and rewrites flipbook links to their HTML5 page. The loading flag and the
 * serialized article and category are saved in onSaveInstanceState and read back in onCreateView
 * and onViewCreated. close and the back button remove the fragment, while onStart, onStop and
 * onDestroy show or hide the web panel to match.
 */
package com.evrelio.dissuehubhubs.hubs.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsArticle;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;

import java.io.IOException;

@SuppressLint("NewApi")
public class HubsExternalLinkWebView extends Fragment
{

    /**
     * Found in onCreateView; continueLoading needs it, so a load only reaches the WebView once the
     * view exists.
     */
    public WebView webView;

    /**
     * Kept between calls so loadArticle(null, null) can load it again; cleared by close.
     */
    private HubsArticle article;
    private HubsCategory category;

    private ImageView backButton;
    private ProgressBar loader;
    /**
     * Saved and restored across recreation; while it is true, loadArticle leaves the loader and
     * needsToLoad as they are.
     */
    private Boolean loading = false;
    /**
     * True when loadArticle ran before the view existed; onViewCreated then clears it and calls
     * loadArticle(null, null).
     */
    private Boolean needsToLoad = false;

    /**
     * Tells onDestroy whether to hide the web panel; set by close and setClosedFromInput, reset by
     * onDestroy.
     */
    private Boolean closedFromUserInput = false;

    /**
     * Null arguments keep the stored article and category, which is how onViewCreated resumes a
     * deferred load. A null loader means onCreateView hasn't run, so the load is marked pending
     * instead of touching the WebView.
     */
    public void loadArticle(HubsArticle newArticle, HubsCategory newCategory)
    {
        if(newArticle != null && newCategory != null)
        {
            article = newArticle;
            category = newCategory;
        }

        if(article != null && category != null) {

            if (!loading) {


                if (loader == null) {
                    needsToLoad = true;
                } else {
                     loader.setVisibility(View.VISIBLE);
                    loading = true;
                }
            }

            Log.i("Folio Hubs ExternalArticleViewer", "Article type is: " + article.contentType);
            Log.i("Folio Hubs ExternalArticleViewer", "URL :" + article.optionUrl);


            // Loads now only when the view exists; otherwise onViewCreated finishes the load.
            if (!needsToLoad) {

                continueLoading();
            }
        } else {
            Log.e("Folio Hubs ExternalArticleViewer","The Article you tried to load was null");
        }
    }

    /**
     * Needs article, webView and loader to be set. Flipbook URLs are sent to their HTML5 page with
     * a query flag: for example .../book/index.html becomes .../book/html5/index.html?noapp, while
     * a URL already containing html5/index.html only gains ?noapp. Every other type loads
     * optionUrl unchanged.
     */
    private void continueLoading()
    {
        if(article.contentType.equalsIgnoreCase("twitter") || article.contentType.equalsIgnoreCase("google")) {
            Log.d("Opening article: ", article.toString());
            webView.loadUrl(article.optionUrl);
        } else {

            if(article.contentType.equalsIgnoreCase("flipbook"))
            {
                // Flipbooks are opened through their HTML5 page
                String url = article.optionUrl;

                if(!url.contains("html5/index.html"))
                {
                    url = url.replace("index.html","html5/index.html");
                }

                url = url + "?noapp";

                Log.d("Opening Flipbook URL: ",url);

                webView.loadUrl(url);
            }
            else
                webView.loadUrl(article.optionUrl);

        }
        needsToLoad = false;
        // Hides the loader right after loadUrl is issued; the WebViewClient shows it again on each
        // page start and hides it on finish.
        loader.setVisibility(View.GONE);
    }

    /**
     * Lets a caller make onDestroy hide the web panel without removing the fragment through close.
     */
    public void setClosedFromInput()
    {
        closedFromUserInput = true;
    }

    /**
     * Clears the stored article so a recreated view has nothing to reload, then removes this
     * fragment; the flag makes onDestroy hide the panel.
     */
    public void close()
    {
        closedFromUserInput = true;

        // Clear out the article and category
        article = null;
        category = null;

        FragmentManager fm = AppDetails.baseViewController.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.remove(this);
        ft.commit();
    }


    /**
     * Hides the panel whenever the fragment stops, including when the app goes to the background;
     * onStart shows it again.
     */
    public void onStop()
    {
        AppDetails.baseViewController.hideWebPanel();
        super.onStop();
    }

    @Override
    public void onStart()
    {
        // Shows the panel again when the app comes back to the open viewer.
        super.onStart();
        AppDetails.baseViewController.showWebPanel();
    }

    @Override
    public void onDestroy()
    {
        // Exceptions from hiding the panel or clearing history are ignored so super.onDestroy
        // still runs.
        try {
            if(closedFromUserInput)
            {
                AppDetails.baseViewController.hideWebPanel();
                closedFromUserInput = false;

            }
            webView.clearHistory();

        } catch (Exception e) {

        }

        super.onDestroy();
        Log.d("HubsWebViewArticleReader","destroyed");
    }

    public void onSaveInstanceState(Bundle savedInstanceState)
    {

        super.onSaveInstanceState(savedInstanceState);


        // Article and category are stored as byte arrays through AppDetails.serialize, and
        // onViewCreated turns them back with deserialize; a serialize failure only prints the
        // trace.
        savedInstanceState.putBoolean("loading", loading);

        try
        {
            savedInstanceState.putByteArray("article",AppDetails.serialize(article));
            savedInstanceState.putByteArray("category",AppDetails.serialize(category));
        } catch (IOException e) { e.printStackTrace(); }

    }


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        Log.d("Called", "on Create View HUBS ARTICLE VIEWER");

        View rootView;
        // On recreation the superclass is asked for a view first, and the layout is inflated when
        // that gives null.
        if(savedInstanceState != null)
        {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            loading = savedInstanceState.getBoolean("loading");
        }
        else
        {
            rootView = inflater.inflate(R.layout.hubs_webview, container, false);
        }

        if(rootView == null) {
            rootView = inflater.inflate(R.layout.hubs_webview, container, false);
        }

        backButton = (ImageView)rootView.findViewById(R.id.hubs_webview_expand_button);
        webView = (WebView) rootView.findViewById(R.id.hubs_webview_webview);

        ImageView button = (ImageView) rootView.findViewById(R.id.hubs_webview_floating_button);
        // The shared layout's floating button isn't used by this viewer.
        button.setVisibility(View.GONE);

        // Set here so a loadArticle call after view creation shows the loader instead of deferring
        // the load.
        loader = (ProgressBar)rootView.findViewById(R.id.webview_prog);

        AppDetails.baseViewController.showWebPanel();

        return rootView ;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    public void onViewCreated(View view, Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);

        // Registers with the article list fragment so its scrollToCategory can close this viewer.
        AppDetails.hubsArticleFragment.externalArticleViewer = this;

        loader = (ProgressBar)view.findViewById(R.id.webview_prog);

        backButton = (ImageView)view.findViewById(R.id.hubs_webview_expand_button);
        backButton.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Both clients are set before any load so links stay in this WebView and page progress
        // drives the loader.
        webView.setWebChromeClient(setupChromeClient());
        webView.setWebViewClient(setupWebViewClient());

        // Set up the default settings for our webview
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setSupportMultipleWindows(false);
		this.webView.getSettings().setLoadWithOverviewMode(true);
		this.webView.getSettings().setUseWideViewPort(false);

		this.webView.getSettings().setBlockNetworkImage(false);
		this.webView.getSettings().setBlockNetworkLoads(false);

        this.webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		this.webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under the app's files directory.
		this.webView.getSettings().setDatabasePath(webView.getContext().getFilesDir().getPath() + "/database");
		this.webView.getSettings().setDomStorageEnabled(true);

		this.webView.getSettings().setSupportZoom(true);
		this.webView.getSettings().setBuiltInZoomControls(true);

        // Pinch zoom stays on, but the on-screen zoom buttons are hidden on API 11 and later,
        // where setDisplayZoomControls exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.webView.getSettings().setAllowFileAccess(true);
            this.webView.getSettings().setAllowFileAccessFromFileURLs(false);
            this.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        this.webView.getSettings().setAppCacheEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setAlwaysDrawnWithCacheEnabled(true);

        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Restores article, category and the loading flag; a failed deserialize is only printed,
        // leaving the fields it didn't reach as they were.
        if(savedInstanceState != null)
        {
            try
            {
                article = (HubsArticle)AppDetails.deserialize(savedInstanceState.getByteArray("article"));
                category =  (HubsCategory)AppDetails.deserialize(savedInstanceState.getByteArray("category"));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            loading = savedInstanceState.getBoolean("loading");
        }

        if(loading == null)
            loading = false;

        // A load asked for before the view existed reruns loadArticle with nulls so it reuses the
        // stored article, now that the loader exists.
        if(needsToLoad)
        {
            needsToLoad = false;
            loadArticle(null,null);
        }

        // Loads any stored article, including one restored from saved state.
        if(article != null)
        {
            continueLoading();
        }

    }



    /**
     * When a page goes full screen with a VideoView focused inside a FrameLayout, the video is
     * taken out of the frame and started. Page progress from 0 to 100 is copied to the loader bar.
     */
    private WebChromeClient setupChromeClient() {
        WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onShowCustomView(View view,
                                         WebChromeClient.CustomViewCallback callback) {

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

                loader.setProgress(progress);
            }

        };

        return chromeClient;
    }

    /***
     * Provide a WebViewClient that keeps link navigation inside this WebView
     * and shows the loader while a page is loading.
     */
    public WebViewClient setupWebViewClient() {

        WebViewClient viewClient = new WebViewClient() {


            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {

                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                 // Loading the URL here and returning true keeps each followed link inside this
                 // viewer.
                 view.loadUrl(url);

                return true; // open links in this WebView
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageStarted(final WebView view, String url,
                                      Bitmap favicon) {

                // Shows the loader for each page start, including followed links.
                if(loader != null)
                    loader.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(loader != null)
                    loader.setVisibility(View.GONE);
            }

        };

        return viewClient;
    }







}
