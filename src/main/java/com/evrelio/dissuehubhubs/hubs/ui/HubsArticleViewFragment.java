/*
 * Shows the hub's articles in a TdiHubsListView and opens a chosen article in one of two web
 * viewer fragments placed in the base activity's web panel. The list uses one of two adapters kept
 * in AppDetails: the hubs article adapter when flipbookMode is false, or the
 * TdiSectionedArrayAdapter when it is true. Both adapters are created lazily and shared by every
 * instance of this fragment. onCreateView restores flipbookMode, and onViewCreated attaches the
 * adapter for that mode and then runs any scroll stored earlier by setCategoryForScroll or
 * switchToHubMode. loadArticle sends the listed in-app content types to HubsWebViewArticleReader
 * and all others to HubsExternalLinkWebView, and scrollToCategory closes an open viewer before
 * moving the list.
 */
package com.evrelio.dissuehubhubs.hubs.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsArticle;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;
import com.evrelio.dissuehubhubs.hubs.HubsCategoryInterface;
import com.evrelio.dissuehubhubs.hubs.HubsController;
import com.evrelio.dissuehubhubs.tdi.ui.TdiHubsListView;
import com.evrelio.dissuehubhubs.tdi.ui.TdiSectionedArrayAdapter;

/**
 * Each instance registers itself as AppDetails.hubsArticleFragment in onViewCreated, and
 * scrollToCategory reads the open viewers through that shared reference.
 */
public class HubsArticleViewFragment extends Fragment {


    /**
     * Reader for in-app content types, reused across loadArticle calls; after recreation it is
     * found again by the "articleViewer" tag in onCreateView.
     */
    public HubsWebViewArticleReader articleViewer;
    /**
     * Viewer for every other content type, set by loadArticle or by the viewer's own
     * onViewCreated.
     */
    public HubsExternalLinkWebView externalArticleViewer;

    private Context mContext;
    /**
     * Null until onViewCreated, so switchToHubMode uses it to decide between applying the adapter
     * now and deferring the scroll.
     */
    private TdiHubsListView mGridView;
    /**
     * Category to scroll to once the list exists; onViewCreated reads it last and it is not
     * cleared here, so each new view repeats the scroll.
     */
    private HubsCategory scrollToWhenLoaded;

    public void setCategoryForScroll(HubsCategory cat)
    {
        scrollToWhenLoaded = cat;
    }

    /**
     * True only after onViewCreated has found the list and given it an adapter.
     */
    public Boolean hasLoaded()
    {
        return (mGridView != null && mGridView.getAdapter() != null);
    }

    public Button backButton;
    public String hubid;
    public ImageView expandButton;

    public void onSaveInstanceState(Bundle savedInstanceState)
    {
         // Saved so onCreateView can restore the mode, which onViewCreated then uses to pick the
         // matching adapter.
         savedInstanceState.putBoolean("flipbookmode",flipbookMode);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * False selects the hubs article adapter and true selects the TdiSectionedArrayAdapter;
     * hubMode returns the inverse.
     */
    public Boolean flipbookMode = false;

    /**
     * With the list present it attaches the shared article adapter at once and scrolls to the
     * category if one is given; before onViewCreated it only records the category, and
     * onViewCreated later attaches the hub adapter because the flag is already false.
     */
    public void switchToHubMode(HubsCategory category)
    {

        flipbookMode = false;

        if(mGridView != null) {
            // Set up our gridview
            if (mContext == null)
                mContext = AppDetails.appContext;

            // Created once and kept in AppDetails, so later fragments reuse the same adapter and
            // its data.
            if (AppDetails.articleGridAdapter == null)
                AppDetails.articleGridAdapter = new HubsSectionedArrayAdapter(mContext);

            mGridView.setAdapter(AppDetails.articleGridAdapter);
            // Refreshes rows after the list may have been switched from the other adapter.
            AppDetails.articleGridAdapter.notifyDataSetChanged();

            if(category != null)
                scrollToCategory(category);
            else
            {
                Log.d("Hub Fragment","Switched mode without scrolling");
            }
        }
        else
        {
            // The list doesn't exist yet; onViewCreated performs this scroll after choosing the
            // adapter.
            scrollToWhenLoaded = category;
        }

    }

    /**
     * Applies the adapter only once mContext has been set in onCreateView, and unlike
     * switchToHubMode it neither scrolls nor records a pending category.
     */
    public void switchToEvrelioMode()
    {
         flipbookMode = true;

        if(mContext != null) {
            if (AppDetails.evrelioGridAdapter == null)
                AppDetails.evrelioGridAdapter = new TdiSectionedArrayAdapter(mContext);

            mGridView.setAdapter(AppDetails.evrelioGridAdapter);
            AppDetails.evrelioGridAdapter.notifyDataSetChanged();
        }
    }

    public Boolean hubMode()
    {
        return !flipbookMode;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {



        // Instantiate the HubsController if it hasn't been already
    	if (AppDetails.hubsController == null)
        {
		    // Created only once, with this fragment's hubid; later fragments keep using the
		    // existing controller.
		    AppDetails.hubsController = new HubsController( "http://hub.folio.example/", hubid);
        }

        FragmentManager fm = AppDetails.baseViewController.getSupportFragmentManager();

        // On recreation the reader is looked up by the tag loadArticle gave it, so this fragment
        // holds the restored instance instead of a new one.
        if(savedInstanceState != null)
        {
            articleViewer = (HubsWebViewArticleReader)fm.findFragmentByTag("articleViewer");

            Log.e("test",savedInstanceState.toString());

            super.onCreateView(inflater, container, savedInstanceState);
            // Restores the mode written in onSaveInstanceState.
            flipbookMode = savedInstanceState.getBoolean("flipbookmode");
        }

        View rootView = inflater.inflate(R.layout.hubs_article_list, container, false);

        // The layout is inflated a second time only when the first call returned null.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.hubs_article_list, container, false);
        }

        // Kept so adapters created in switchToHubMode, switchToEvrelioMode and onViewCreated use
        // this view's context.
        mContext = rootView.getContext();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Closes at most one open web viewer, the reader first, so the list can be seen, then moves
     * the list to the first row of the category in the current mode's adapter. Example: if the
     * category starts at row 12, row 12 becomes the top visible item.
     */
    public void scrollToCategory(final HubsCategoryInterface hubsCategoryInterface)
    {
        if(AppDetails.showWebView) {
            // Viewers are reached through AppDetails.hubsArticleFragment, the instance most
            // recently registered in onViewCreated.
            if(AppDetails.hubsArticleFragment.articleViewer != null && AppDetails.hubsArticleFragment.articleViewer.isVisible()) {
                AppDetails.hubsArticleFragment.articleViewer.close();
            } else if (AppDetails.hubsArticleFragment.externalArticleViewer != null && AppDetails.hubsArticleFragment.externalArticleViewer.isVisible()) {
                AppDetails.hubsArticleFragment.externalArticleViewer.close();
            }
        }

        final int position = (!flipbookMode) ? AppDetails.articleGridAdapter.firstIndexForCategory(hubsCategoryInterface) : AppDetails.evrelioGridAdapter.firstIndexForCategory(hubsCategoryInterface);

        // Posted so the selection runs after the list has handled any adapter change made just
        // before.
        mGridView.post(new Runnable() {
            public void run() {
                mGridView.setSelection(position);
            }
        });

    }

    @Override
    public void
    onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Makes this instance the one that scrollToCategory and the viewers' onViewCreated reach
        // through AppDetails.
        AppDetails.hubsArticleFragment = this;

        // The expand button belongs to the activity layout, not to this fragment's view.
        expandButton = (ImageView)getActivity().findViewById(R.id.expand_button);

        // Phones get a toggle that flips AppDetails.isExpanded and runs the matching expand or
        // collapse animation; tablets make the button invisible while it keeps its space.
        if(!AppDetails.isTablet && !AppDetails.is7inchTablet) {
            expandButton.setVisibility(View.VISIBLE);

            expandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppDetails.isExpanded == false) {
                        AppDetails.isExpanded = true;
                        AppDetails.baseViewController.ExpandAnimation();
                    } else if(AppDetails.isExpanded == true) {
                        AppDetails.isExpanded = false;
                        AppDetails.baseViewController.CollapseAnimation();
                    }

                }
            });
        } else {
            expandButton.setVisibility(View.INVISIBLE);
        }


        mGridView = (TdiHubsListView) view.findViewById(R.id.hubs_article_grid);

        mGridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        ViewGroup.LayoutParams params = mGridView.getLayoutParams();
        mGridView.measure(params.width, params.height);

        // Tile height is half of the grid width, less a small margin
        int view_width = mGridView.getWidth();
        view_width -= 5;
        view_width /= 2;


        // Points an existing adapter at this activity's spinner before the adapter for the mode is
        // chosen below.
        if(AppDetails.articleGridAdapter != null) {
            AppDetails.articleGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
        }

        // Before layout getWidth returns 0, giving (0 - 5) / 2 = -2, so the shared tile height
        // changes only for a measured width; for example 725 gives (725 - 5) / 2 = 360.
        if(view_width > 1) {
            AppDetails.gridLayoutTileHeight = view_width;
        }

        // Fresh creation attaches the adapter for the current mode and hides the loading spinner.
        if(savedInstanceState == null) {

            if(!flipbookMode) {
                if (AppDetails.articleGridAdapter == null)
                    AppDetails.articleGridAdapter = new HubsSectionedArrayAdapter(mContext);

                mGridView.setAdapter(AppDetails.articleGridAdapter);
                AppDetails.articleGridAdapter.notifyDataSetChanged();

                AppDetails.articleGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.articleGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);
            }
            else {
                if (AppDetails.evrelioGridAdapter == null)
                    AppDetails.evrelioGridAdapter = new TdiSectionedArrayAdapter(mContext);

                mGridView.setAdapter(AppDetails.evrelioGridAdapter);
                AppDetails.evrelioGridAdapter.notifyDataSetChanged();

                AppDetails.evrelioGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.evrelioGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);
            }
        } else {


            // In hub mode the article adapter is made again when a new process restores the
            // fragment. After a restore the background image view belongs to the new activity,
            // so it is looked up again before reloading.
            if(!flipbookMode) {
                if (AppDetails.articleGridAdapter == null)
                    AppDetails.articleGridAdapter = new HubsSectionedArrayAdapter(mContext);
                AppDetails.articleGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.articleGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);

                AppDetails.backgroundImage = (HubsWebImageView) getActivity().findViewById(AppDetails.isTablet ? R.id.tablet_backgroundImage : R.id.backgroundImage);
                AppDetails.hubsController.reloadBackgroundImage();
                AppDetails.articleGridAdapter.notifyDataSetChanged();
                mGridView.setAdapter(AppDetails.articleGridAdapter);
            } else {
                if (AppDetails.evrelioGridAdapter == null)
                    AppDetails.evrelioGridAdapter = new TdiSectionedArrayAdapter(mContext);
                mGridView.setAdapter(AppDetails.evrelioGridAdapter);
                AppDetails.evrelioGridAdapter.notifyDataSetChanged();

                AppDetails.evrelioGridAdapter.articlesLoadingSpinner = (ProgressBar) getActivity().findViewById(R.id.articleLoadingSpinner);
                AppDetails.evrelioGridAdapter.articlesLoadingSpinner.setVisibility(View.GONE);
            }
        }
        // The pending scroll runs only after an adapter is attached, because scrollToCategory
        // reads row positions from the mode's adapter.
        if(scrollToWhenLoaded != null)
        {
            scrollToCategory(scrollToWhenLoaded);
        }
    }

    /**
     * Needs the network; without it only a toast is shown and no viewer is opened.
     */
    public void loadArticle(HubsArticle article)
    {
        if(AppDetails.isNetworkAvailable()) {

            HubsCategory cat = AppDetails.hubsController.getCategoryWithId(article.categoryId);

            // These content types open in the in-app reader; any other type goes to the external
            // link viewer.
            if (article.contentType.equalsIgnoreCase("email") || article.contentType.equalsIgnoreCase("articles") || article.contentType.equalsIgnoreCase("youtube") || article.contentType.equalsIgnoreCase("vimeo") || article.contentType.equalsIgnoreCase("slideshare") || article.contentType.equalsIgnoreCase("google-alerts")) {

                if (articleViewer == null) {
                    articleViewer = new HubsWebViewArticleReader();
                }

                FragmentManager fm = AppDetails.baseViewController.getSupportFragmentManager();
                // Flushes queued transactions so isAdded sees a viewer added by an earlier call
                // and the same fragment isn't added twice.
                fm.executePendingTransactions();

                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                // The first open adds the viewer to the base activity's web panel under a tag;
                // later opens only show it and the panel.
                if (articleViewer.isAdded() == false) {
                    ft.add(AppDetails.baseViewController.webViewPanel.getId(), articleViewer, "articleViewer");
                } else {
                    ft.show(articleViewer);
                    AppDetails.baseViewController.showWebPanel();
                }

                ft.commit();

                // Runs before the committed transaction executes; the reader gets the article's
                // category and a true flag.
                articleViewer.loadArticle(article, cat, true);

            } else {

                if (externalArticleViewer == null) {
                    externalArticleViewer = new HubsExternalLinkWebView();
                }

                FragmentManager fm = AppDetails.baseViewController.getSupportFragmentManager();
                fm.executePendingTransactions();

                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

                if (externalArticleViewer.isAdded() == false) {

                    ft.add(AppDetails.baseViewController.webViewPanel.getId(), externalArticleViewer, "webarticleViewer");
                } else {
                    ft.show(externalArticleViewer);
                    AppDetails.baseViewController.showWebPanel();
                }

                ft.commit();
                // On a first add the viewer's view isn't built yet, so HubsExternalLinkWebView
                // marks the load as pending and completes it in its own onViewCreated.
                externalArticleViewer.loadArticle(article, cat);
            }

        }
        else
        {
            // The article is not opened and nothing is queued for later.
            AppDetails.writeToast("We need internet to load this article!");
        }
    }

}
