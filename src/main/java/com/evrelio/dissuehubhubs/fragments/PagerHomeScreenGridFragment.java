/*
 * Shows one page of home-screen categories as a grid and opens the shared HubsArticleViewFragment
 * when a cell is tapped. newInstance packs the page number, column count and category list into
 * the arguments, and onCreate unpacks them. onCreateView binds a GridView to a HomeScreenAdapter
 * over that same list, so a click position indexes the list directly. Both open methods pop back
 * to, or add, the fragment tagged "hubs" in the activity's fragment manager, hide the home screen
 * and switch the fragment's mode. onViewCreated opens evrelio mode by itself when no hubs code is
 * set.
 */
package com.evrelio.dissuehubhubs.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;
import com.evrelio.dissuehubhubs.hubs.ui.HubsArticleViewFragment;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class PagerHomeScreenGridFragment extends Fragment {

	// grid view fragment class
	
	/****************************************************************************
	 * Factory
	 ***************************************************************************/
    static PagerHomeScreenGridFragment newInstance(int num, ArrayList<HubsCategory> cat, int cols) {
    	
        PagerHomeScreenGridFragment f = new PagerHomeScreenGridFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        // Negative page numbers are clamped; for example, -1 is stored as 0.
        if(num < 0) {
        	num = 0;
        }
        
        args.putInt("num", num);
        args.putInt("columns", cols);
        // The list goes into the bundle as a Serializable; onCreate takes it back only if its
        // class is exactly ArrayList.
        args.putSerializable("categories", cat);
        
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the page number and the column count both default to 1.
        mNum = (getArguments() != null) ? getArguments().getInt("num") : 1;
        
        Serializable cats = (getArguments() != null) ? getArguments().getSerializable("categories") : null;
        // The exact-class test rejects ArrayList subclasses; the list then falls back to empty
        // below, giving a grid with no cells.
        if(cats.getClass() == ArrayList.class) {
        	categories = (ArrayList<HubsCategory>) cats;
        }
        
        if(categories == null) {
        	categories = new ArrayList<HubsCategory>();
        }

        numColumns = (getArguments() != null) ? getArguments().getInt("columns") : 1;
        
        Log.d("Grid Fragment", "onCreate");
    }
    
	/**
	 * Adds nothing to outState and skips the base call, so a recreated fragment gets its page data
	 * only from its arguments.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState) {
	}

	@Override
	public void onDetach() {
	    super.onDetach();

	    // After detaching, sets the support Fragment's private mChildFragmentManager field to null
	    // by reflection. If that field is absent or can't be written, the checked exception is
	    // rethrown as a RuntimeException, so the detach fails.
	    try {
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

		View fragmentRoot = null;
		if (savedInstance != null) {
			fragmentRoot = super.onCreateView(inflater, container,
					savedInstance);
		}

		if (fragmentRoot == null) {
			fragmentRoot = inflater.inflate(
					R.layout.baseview_hubs_pager_grid_frag, container, false);
		}

		// setup the grid view with adapter
		gridView = (GridView) fragmentRoot.findViewById(R.id.pager_grid_view);
		gridView.setNumColumns(numColumns);
		Log.i("Pager grid fragment", "number of colums set to: " + numColumns);
		
		// The adapter is created once per fragment instance and reused when the view is recreated.
		// It wraps the same categories list that the click listener reads.
		if(adapter == null) {
			adapter = new HomeScreenAdapter(gridView.getContext(), categories);
			Log.i("PagerHomeScreenGridFragment", "Created adapter for grid with " + categories.size() + "categories");
		}

		if (gridView.getAdapter() == null) {
			gridView.setAdapter(adapter);
		}
		
		//CLICK LISTENER FOR ALL HOMESCREEN BUTTONS
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HubsCategory category = categories.get(position);
			    // Only a "local_flipbook" with hubId "000" opens in evrelio mode; every other
			    // category opens in hub mode.
			    if(category.getType().equalsIgnoreCase("local_flipbook") && category.hubId.equalsIgnoreCase("000")) {
					loadHubsArticleFragmentAsEvrelio();
				} else {
					loadHubsArticleFragmentAsHub(category);
				}
			    Log.d("Grid Click!", "Grid Item was Clicked!");
		    }
		});

		return fragmentRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// With no hubs code and at least one library, the evrelio view opens as soon as this view
		// is created, unless a recreated activity has restored it already.
		if(AppDetails.hubsCode == null) {
			if(AppDetails.evrelioController != null) {
				if(AppDetails.evrelioController.libraries.size() > 0
						&& AppDetails.baseViewController.getSupportFragmentManager().findFragmentByTag("hubs") == null) {
					loadHubsArticleFragmentAsEvrelio();
				}
			} 
		}
	}

	/****************************************************************************
	 * Class variables
	 ***************************************************************************/
	int mNum;
	int numColumns;
	GridView gridView;
	ArrayList<HubsCategory> categories; 
	HomeScreenAdapter adapter;
	String hubsCode;
	
	/****************************************************************************
	 * Class Methods
	 ***************************************************************************/
	public void loadHubsArticleFragmentAsHub(HubsCategory category) {
		if (AppDetails.hubsArticleFragment == null) {
			AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
		}

		// Pops back to the back-stack entry named "hubs" and keeps that entry (flags 0); a new add
		// transaction is built only when this pops nothing.
		boolean fragmentPopped = AppDetails.baseViewController
				.getSupportFragmentManager().popBackStackImmediate("hubs", 0);

		if (!fragmentPopped) {
			FragmentTransaction ft = AppDetails.baseViewController
					.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_in,
					R.animator.slide_out_left);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			// Tablets and phones host the fragment in different panel containers, both under the
			// tag "hubs", so later lookups by that tag find it.
			if (AppDetails.isTablet) {
				ft.add(R.id.tablet_slidingPanel,
						AppDetails.hubsArticleFragment, "hubs");
			} else {
				ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment,
						"hubs");
			}
			ft.addToBackStack("hubs");
			ft.commit();
		}

		AppDetails.baseViewController.hideHomeScreen();
		// A full switchToHubMode runs when the fragment is in flipbook mode or has not loaded yet;
		// otherwise the loaded hub only scrolls to the tapped category.
		if (AppDetails.hubsArticleFragment.flipbookMode || !AppDetails.hubsArticleFragment.hasLoaded()) {
			AppDetails.hubsArticleFragment.switchToHubMode(category);
		} else {
			AppDetails.hubsArticleFragment.setCategoryForScroll(category);
		}
	}
	
	/**
	 * Same back-stack handling as the hub variant, but always switches to evrelio mode. It also runs
	 * for each page the pager creates, so a fragment that is already shown is not added again.
	 */
	public void loadHubsArticleFragmentAsEvrelio() {
		if (AppDetails.hubsArticleFragment == null) {
			AppDetails.hubsArticleFragment = new HubsArticleViewFragment();
		}

		boolean fragmentPopped = AppDetails.baseViewController
				.getSupportFragmentManager().popBackStackImmediate("hubs", 0);

		if (!fragmentPopped && !AppDetails.hubsArticleFragment.isAdded()) {
			FragmentTransaction ft = AppDetails.baseViewController
					.getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.slide_in,
					R.animator.slide_out_left);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

			if (AppDetails.isTablet) {
				ft.add(R.id.tablet_slidingPanel,
						AppDetails.hubsArticleFragment, "hubs");
			} else {
				ft.add(R.id.slidingPanel, AppDetails.hubsArticleFragment,
						"hubs");
			}
			ft.addToBackStack("hubs");
			ft.commit();
		}

		AppDetails.baseViewController.hideHomeScreen();
		// Unlike the hub variant, the mode switch runs every time, even when the fragment was
		// already showing.
		AppDetails.hubsArticleFragment.switchToEvrelioMode();
	}
}
