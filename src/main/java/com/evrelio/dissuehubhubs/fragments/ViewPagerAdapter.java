/*
 * Pager adapter that splits the category list into grid pages and keeps the shared pager indicator
 * in step with them. notifyDataSetChanged rebuilds the pages from the library and hubs controllers
 * in AppDetails, resizes the indicator to the page count, and then lets the superclass refresh.
 * getItemPosition returns POSITION_NONE for every page, and restoreState discards saved pager
 * state. setPrimaryItem and getItem move the indicator highlight to the page being handled.
 */
package com.evrelio.dissuehubhubs.fragments;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<PagerHomeScreenGridFragment> pages;
	FragmentManager fragmentManager;

	public ViewPagerAdapter(FragmentManager fm) {
		super(fm);
		fragmentManager = fm;
		pages = new ArrayList<PagerHomeScreenGridFragment>();
	}

	public void reset() {
		// Empties the page list without notifying, so getCount returns 0 until the next refresh.
		pages.removeAll( pages );
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// Only update the indicator once it has dots
		if (AppDetails.pagerFragment != null && AppDetails.pagerFragment.indicator != null && AppDetails.pagerFragment.indicator.hasItems()) {
			AppDetails.pagerFragment.indicator.setSelected(position);
		}
		super.setPrimaryItem(container, position, object);
	}

	@Override
	/* Always report pages as changed so they are recreated on notifyDataSetChanged */
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public void notifyDataSetChanged() {
		// Pages are rebuilt only when one controller has content; otherwise the old list is kept
		// and only the indicator is resized.
		if ((AppDetails.hubsController != null && AppDetails.hubsController.count() > 0)
				|| (AppDetails.evrelioController != null && AppDetails.evrelioController.libraries.size() > 0)) {
			pages.removeAll( pages );
			int count = 0;
			ArrayList<HubsCategory> categories = new ArrayList<HubsCategory>();
			//If we have a library load that as the first item
			if (AppDetails.evrelioController != null && AppDetails.evrelioController.libraries.size() > 0) {
				// A synthetic Library category comes first whenever local libraries exist, ahead
				// of the hubs categories.
				HubsCategory library = new HubsCategory("Library", "l", "library", "#000000", "0", null, "threedissue://", "000", "local_flipbook", null);
				categories.add(library);
			}
			if (AppDetails.hubsController != null) {
				categories.addAll(AppDetails.hubsController.getCategories());
			}

			ArrayList<HubsCategory> catsForPage = new ArrayList<HubsCategory>();
			for (int i = 0; i < categories.size(); i++) {

				HubsCategory cat = categories.get(i);
				catsForPage.add(cat);
				count += 1;

				// Add new Page
				if (count >= AppDetails.ITEMS_PER_PAGE || i == categories.size() - 1) {
					count = 0;
					// Add a new fragment with the new items
					PagerHomeScreenGridFragment page = PagerHomeScreenGridFragment.newInstance(pages.size() - 1, catsForPage, AppDetails.ITEMS_PER_ROW);
					pages.add(page);
					catsForPage = new ArrayList<HubsCategory>();
				}
			}
		}

		if (AppDetails.pagerFragment.indicator != null) {
			// Indicator dots are recreated to match the page count before the superclass refresh
			// runs.
			AppDetails.pagerFragment.indicator.setDots(pages.size());
		}
		Log.d("ViewPagerAdapter", "Did finish notify");
		super.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
      	
      	// Only update the indicator once it has dots
        if( AppDetails.pagerFragment.indicator != null && AppDetails.pagerFragment.indicator.hasItems()) {
        	AppDetails.pagerFragment.indicator.setSelected(position);
        }
		// Returns the prebuilt fragment; position must be below pages.size().
		PagerHomeScreenGridFragment page = pages.get(position);
		return page;
	}
}
