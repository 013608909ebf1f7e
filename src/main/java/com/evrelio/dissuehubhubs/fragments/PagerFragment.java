/*
 * Hosts the home-screen ViewPager and sizes its pages from the measured view width. onCreateView
 * puts a new pager adapter into AppDetails and registers a one-shot layout listener that calls
 * itemsPerPage once the view has a width. When a hubs code is set and nothing is loaded yet, or a
 * web reload is flagged, it shows a spinner and starts CategoryLoader in the background.
 * itemsPerPage writes ITEMS_PER_PAGE and ITEMS_PER_ROW into AppDetails, and CategoryLoader reports
 * an integer result code that is handled on the UI thread.
 */
package com.evrelio.dissuehubhubs.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsController;

public class PagerFragment extends Fragment{
	/****************************************************************************
	 * Fragment Methods
	 ***************************************************************************/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/****************************************************************************
	 * Public Methods
	 ***************************************************************************/
    public void itemsPerPage(float width) {
		AppDetails.pagerFragment = this;
        // pixelsToDp returns 0 when AppDetails.appContext is null, which gives 0 items per row and
        // 0 items per page.
        screenWidth = pixelsToDp(AppDetails.appContext, width);
	    // Each cell is budgeted 110 dp. For example, 880 px at density 2 is 440 dp, which gives 4
	    // per row.
	    numItemsPerRow = (int)(screenWidth/110);
	    
	    
	    // The last clause covers every non-tablet landscape case, so the test is true for any
	    // tablet or any landscape screen, giving 2 rows; only non-tablet portrait gets 3. For
	    // example, a 440 dp phone in portrait gets 4 per row and 12 per page.
	    if (AppDetails.isTablet || (AppDetails.is7inchTablet && AppDetails.config.orientation == Configuration.ORIENTATION_LANDSCAPE) || (!AppDetails.isTablet && AppDetails.config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
	    	nRows = 2;
	    	if(AppDetails.isTablet) {
	    		padding = 60;
	    	} else {
	    		padding = 25;
	    	}
	    } else {
	    	nRows = 3;
	    }

		// The counts are stored in AppDetails, not on this fragment. The adapter is then notified
		// and set again, so the pager rebuilds its pages with the new counts.
		AppDetails.ITEMS_PER_PAGE = (numItemsPerRow * nRows);
		AppDetails.ITEMS_PER_ROW = numItemsPerRow;

		AppDetails.pagerAdapter.notifyDataSetChanged();
        pager.setAdapter(AppDetails.pagerAdapter);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {

		View fragmentRoot = null;
		if (savedInstance != null) {
			fragmentRoot = super.onCreateView(inflater, container,
					savedInstance);
		}
		if (fragmentRoot == null) {
			fragmentRoot = inflater.inflate(
					R.layout.baseview_hubs_view_pager, container, false);
		}

		LinearLayout pagerLayout = (LinearLayout) fragmentRoot
				.findViewById(R.id.indicatorLayout);

		indicator = new PagerIndicatorController(pagerLayout);
		indicator.setDots(1);

		pager = (ViewPager) fragmentRoot.findViewById(R.id.pager);
		AppDetails.pagerAdapter = buildAdapter();

		pager.setAdapter(AppDetails.pagerAdapter);

		final ViewTreeObserver observer = fragmentRoot.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The width is 0 before measurement, and created is set only at the end of
				// onCreateView. The listener therefore acts on the first laid-out pass and then
				// removes itself, so itemsPerPage runs once per created view.
				float width = PagerFragment.this.getView().getWidth();

				if (width > 0 && created) {
					itemsPerPage(width);
					PagerFragment.this.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
		
		//LOAD FROM THE WEB WHEN A HUBS CODE IS SET
		if(AppDetails.hubsCode != null && !AppDetails.hubsCode.equalsIgnoreCase("")) {
			//SET UP THE CONTROLLER (TO USE IN LOADING)
			
			if(AppDetails.hubsController == null) {
				AppDetails.hubsController = new HubsController("http://hub.example/", AppDetails.hubsCode);
			} 
			
			// Loading starts only when the controller holds no categories, so coming back to this
			// screen after a successful load does not fetch again.
			if(AppDetails.hubsController.count() == 0) {
				//PREPARE THE LOADING PANEL
				spinner = (ProgressBar) fragmentRoot.findViewById(R.id.progressSpinner);
				network  = fragmentRoot.findViewById(R.id.networkPanel);
				retry = (Button) fragmentRoot.findViewById(R.id.btnHomeRetry);
				
				if(retry != null) {
					retry.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(AppDetails.evrelioController != null) {
								AppDetails.evrelioController.refreshLibrariesAsync();
							}
							loadHub();
						}
					});
				}
				
				//LOAD THE HUB
				loadHub();
			}
		}
		
		if(AppDetails.reloadFromWeb) {
			// The flag is cleared before loading, so the reload applies to this one view creation
			// only. This branch is independent of the hubs-code branch above, so both may start a
			// CategoryLoader.
			AppDetails.reloadFromWeb = false;
			//PREPARE THE LOADING PANEL
			spinner = (ProgressBar) fragmentRoot.findViewById(R.id.progressSpinner);
			network  = fragmentRoot.findViewById(R.id.networkPanel);
			retry = (Button) fragmentRoot.findViewById(R.id.btnHomeRetry);
			if(retry != null) {
				retry.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(spinner != null) {
							spinner.setVisibility(View.VISIBLE);
						}
						
						if(network != null) {
							network.setVisibility(View.GONE);
						}
						
						// LibraryRetry's completion only notifies the pager adapter; the hub load
						// below is started without waiting for it.
						new LibraryRetry().execute();
						
						//LOAD THE HUBS
						loadHub();
					}
				});
			}
			//LOAD THE HUB
			loadHub();
		}
		
		//INITIALISE COMPLETE
		created = true;
		
		return (fragmentRoot);
	}
	
	/**
	 * spinner and network are assigned only in the loading branches of onCreateView, hence the
	 * null checks. The retry panel stays hidden until CategoryLoader reports no network.
	 */
	private	void loadHub() {
		if(spinner != null) {
			spinner.setVisibility(View.VISIBLE);
		}

		if(network != null) {
			network.setVisibility(View.GONE);
		}
		
		new CategoryLoader().execute();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i("PagerFragment", "OnViewCreated");
	}
	
	/****************************************************************************
	 * Helper functions
	 ***************************************************************************/
	public static float pixelsToDp(Context context, float pixelValue) {
		// The context parameter is not read; the conversion uses AppDetails.appContext and yields
		// 0 when it is null.
		if(AppDetails.appContext == null) {
			return 0;
		} else {
			DisplayMetrics dm = AppDetails.appContext.getResources().getDisplayMetrics(); 
			// Converts by the logical density and rounds to whole dp. For example, 720 px at
			// density 2 gives 360.
			float dp = Math.round(pixelValue / dm.density);
			return dp;
		}
		
  	}
	/****************************************************************************
	 * Class Methods
	 ***************************************************************************/
	private ViewPagerAdapter buildAdapter() {
		return (new ViewPagerAdapter(getChildFragmentManager()));
	}

	
	/****************************************************************************
	 * Class Variables
	 ***************************************************************************/
	public PagerIndicatorController indicator;
	public ViewPager pager;
	static final int NUM_ITEMS = 10;
	int ITEMS_PER_PAGE;
	int nColumns;
	int nRows;
	int numItemsPerRow;
	float screenWidth;
	Boolean created;
	ProgressBar spinner;
	View network;
	Button retry;
	int padding = 0;
	
	 Boolean needsReload = false;

	/****************************************************************************
	 * Asynctasks
	 ***************************************************************************/
	
	//RETRIES THE LIBRARY
	private class LibraryRetry extends AsyncTask<String, String, Integer> {
		@Override
		protected Integer doInBackground(String... arg0) {
			AppDetails.evrelioController.refreshLibraries();
			return 1;
		}
		
		@Override
		protected void onPostExecute(Integer results) {
			AppDetails.pagerAdapter.notifyDataSetChanged();
		}
		
	}
	
	//LOADS THE HUB CATEGORIES
	private class CategoryLoader extends AsyncTask<String, String, Integer>{

		@Override
		protected Integer doInBackground(String... arg0) {
			
			if(!AppDetails.isNetworkAvailable()) {
				// -1 is the no-network code; otherwise the controller's own result code is passed
				// through unchanged.
				return -1;
			} else {
				return AppDetails.hubsController.loadCategoriesForPublication();
			}
			
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
		}
		
		@Override
		protected void onPreExecute() {
			//PAUSE ROTATION WHILE THE CATEGORIES LOAD
			AppDetails.baseViewController.pauseRotate();
		}
		
		@Override
		protected void onPostExecute(Integer results) {
			// 1 and 0 both refresh the pager, -1 shows the network retry panel and -2 shows a
			// toast. Any other code only reaches the spinner hiding and rotation resume below.
			switch(results) {
			case 1:
				AppDetails.pagerAdapter.notifyDataSetChanged();
				break;
			case 0:
				pager.getAdapter().notifyDataSetChanged();
				break;
			case -1:
				network.setVisibility(View.VISIBLE);
				break;
			case -2:
				//an error has occured
				AppDetails.writeToast("Somthing went wrong, the hub failed to load");
				break;
			}

			
			if(spinner != null) {
				spinner.setVisibility(View.GONE);
			}
			
			// Pairs with pauseRotate in onPreExecute and runs for every result code, so rotation
			// resumes after each load.
			AppDetails.baseViewController.continueRotate();
		}
	}

}
