/*
 * List adapter for the side panel that shows HubsCategoryInterface items from its own objects
 * list. Each row has a title and either a fixed icon or the item's capital letter. reload replaces
 * the list contents and refreshes the view. getView binds rows through the ViewHolder stored as
 * the view's tag, which also records the row position that tileListener uses to scroll the article
 * fragment to that category. highlightCell darkens the visible row for a category or publication
 * and restores the previous one, tracking it in lastHighlightedView and reading the list view from
 * AppDetails.baseViewController.
 */
package com.evrelio.dissuehubhubs.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;
import com.evrelio.dissuehubhubs.hubs.HubsCategoryInterface;
import com.evrelio.dissuehubhubs.tdi.TdiPublication;

import java.util.ArrayList;
import java.util.Locale;

public class BaseSidePanelAdapter extends ArrayAdapter<HubsCategory> {
	Context mContext;
	/**
	 * Backing list for getCount, getView and the highlight lookups; null until the first reload,
	 * and refilled in place after that.
	 */
	public ArrayList<HubsCategoryInterface> objects;
	int textViewResourceId;
	/**
	 * Row currently darkened by highlightCell; it is reset to backgroundColor when another row is
	 * highlighted, and forgotten on reload.
	 */
	private View lastHighlightedView;
	/**
	 * Normal row colour, white with alpha 0 (transparent); applied to every bound row and to the
	 * row losing the highlight.
	 */
	private int backgroundColor = Color.parseColor("#00FFFFFF");

	public BaseSidePanelAdapter(Context mContext) {
		// Passes the row layout to ArrayAdapter, but getCount and getView are overridden to work
		// from objects rather than the superclass's own list.
		super(mContext, R.layout.sidepanel_row);
		this.mContext = mContext;
	}

	/**
	 * Darkens the on-screen row whose item equals cat and returns true; returns false when the
	 * adapter is empty, the row is scrolled out of view, or any step throws.
	 */
	public boolean highlightCell(final HubsCategory cat) {
		boolean result = false;
		if (getCount() != 0) {
			int position = objects.indexOf(cat);
			final int wantedPosition = position; // Whatever position you're looking for

			try {
				// Subtracting the header count turns the first visible list position into an
				// adapter position, so wantedChild indexes the list's current children.
				int firstPosition = AppDetails.baseViewController.listView.getFirstVisiblePosition()
						- AppDetails.baseViewController.listView.getHeaderViewsCount(); // This is the same as child #0
				int wantedChild = wantedPosition - firstPosition;
				// Say, first visible position is 8, you want position 10, wantedChild will
				// now be 2
				// So that means your view is child #2 in the ViewGroup:
				if (wantedChild >= 0 && wantedChild < AppDetails.baseViewController.listView.getChildCount()) {

					final View view = AppDetails.baseViewController.listView.getChildAt(wantedChild);

					if (lastHighlightedView != null) {
						lastHighlightedView.setBackgroundColor(backgroundColor);
					}
					// Semi-transparent black marks the highlighted row; the view reference is kept
					// so the next call can undo it.
					view.setBackgroundColor(Color.parseColor("#80000000"));
					lastHighlightedView = view;
					result = true;
				}
			} catch (Exception e) {
				// Failures, for example when baseViewController is not set yet, are only logged
				// and leave the result false.
				Log.w("Problem highlighting item", e.toString());
			}
		}
		return result;
	}

	/**
	 * Same lookup as the category overload, but it matches a publication in objects instead.
	 */
	public boolean highlightCell(final TdiPublication publication) {
		boolean result = false;
		if (getCount() != 0) {
			int position = objects.indexOf(publication);
			final int wantedPosition = position; // Whatever position you're looking for

			try {
				int firstPosition = AppDetails.baseViewController.listView.getFirstVisiblePosition()
						- AppDetails.baseViewController.listView.getHeaderViewsCount(); // This is the same as child #0
				int wantedChild = wantedPosition - firstPosition;
				// Say, first visible position is 8, you want position 10, wantedChild will
				// now be 2
				// So that means your view is child #2 in the ViewGroup:
				if (wantedChild >= 0 && wantedChild < AppDetails.baseViewController.listView.getChildCount()) {

					final View view = AppDetails.baseViewController.listView.getChildAt(wantedChild);

					if (lastHighlightedView != null) {
						lastHighlightedView.setBackgroundColor(backgroundColor);
					}

					view.setBackgroundColor(Color.parseColor("#80000000"));
					lastHighlightedView = view;
					result = true;
				}
			} catch (Exception e) {
				Log.w("Problem highlighting item", e.toString());
			}
		}
		return result;
	}

	/**
	 * Copies obj into the existing objects list, so anyone holding that list sees the new items;
	 * the old highlight reference is dropped because its view may be rebound to another item.
	 */
	public void reload(ArrayList<HubsCategoryInterface> obj) {
		lastHighlightedView = null;
		if (objects != null) {
			objects.clear();
		} else {
			objects = new ArrayList<HubsCategoryInterface>();
		}
		for (HubsCategoryInterface c : obj) {
			objects.add(c);
		}
		// Makes the list view rebind its rows through getView.
		notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item comes from objects, so position must be below getCount.
		HubsCategoryInterface item = objects.get(position);

		ViewHolder currentViewHolder;

		// First let's verify the convertView is not null
		if (convertView == null) {
			// Child lookups and fonts are set up only for a freshly inflated row; a recycled row
			// reuses the holder stored in its tag.
			LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.sidepanel_row, parent, false);
			// Now we can fill the layout with the right values
			TextView tv = (TextView) convertView.findViewById(R.id.menuListTitle);
			TextView tvLetter = (TextView) convertView.findViewById(R.id.textIcon);
			ImageView imgItem = (ImageView) convertView.findViewById(R.id.menuListImage);
			currentViewHolder = new ViewHolder();
			currentViewHolder.displayItem = tv;
			currentViewHolder.imgItem = imgItem;
			currentViewHolder.letterItem = tvLetter;

			AppDetails.setFont(currentViewHolder.displayItem, "Roboto-Regular");
			AppDetails.setFont(currentViewHolder.letterItem, "Roboto-Black");

		} else {
			currentViewHolder = (ViewHolder) convertView.getTag();
		}

		Resources res = convertView.getResources();
		// Known titles are checked first, then known types, ignoring case, and the first match
		// wins; an item titled News with type twitter gets the news icon. Each match shows the
		// icon and hides the letter with INVISIBLE, which keeps the letter's space in the row.
		if (item.getTitle().equalsIgnoreCase("News")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.news_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getTitle().equalsIgnoreCase("Industry News")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.industry_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getTitle().equalsIgnoreCase("ebooks")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.ebooks_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getTitle().equalsIgnoreCase("tutorials")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.tutorials_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getTitle().equalsIgnoreCase("knowledge base")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.knowledge_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("twitter")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.twitter_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("facebook")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.facebook_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("youtube")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.videos_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("vimeo")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.videos_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("flickr")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.pictures_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("tumblr")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.tm_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("google")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.gl_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("slideshare")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.pictures_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("flipbook")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.flipbooks_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("instagram")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.pictures_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("email")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.email_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("google-alerts")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.alerts_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else if (item.getType().equalsIgnoreCase("trending")) {
			currentViewHolder.imgItem.setImageDrawable(res.getDrawable(R.drawable.news_icon));
			currentViewHolder.imgItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setVisibility(View.INVISIBLE);
		} else {
			// Items with no known title or type show their capital letter, upper-cased in the
			// default locale, in place of an icon.
			currentViewHolder.imgItem.setVisibility(View.INVISIBLE);
			currentViewHolder.letterItem.setVisibility(View.VISIBLE);
			currentViewHolder.letterItem.setText(item.getCapitalLetter().toUpperCase(Locale.getDefault()));
		}

		currentViewHolder.displayItem.setText(item.getTitle());
		// Stored so tileListener can map a tapped row back to its item.
		currentViewHolder.position = position;
		// Writing the tag on each bind keeps the holder attached to the row, including right after
		// the first inflate.
		convertView.setTag(currentViewHolder);

		// Fix cached background color
		if (backgroundColor == -1) {
			backgroundColor = convertView.getDrawingCacheBackgroundColor();
		}

		// Every bound row is reset to the normal colour, so a recycled row that was highlighted
		// does not carry the highlight to a new item.
		convertView.setBackgroundColor(backgroundColor);

		return convertView;
	}

	View.OnClickListener tileListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Looks up the item by the position saved in the row's holder; the item must be a
			// HubsCategory because it is cast before scrolling.
			ViewHolder holder = (ViewHolder) v.getTag();
			int position = holder.position;
			AppDetails.hubsArticleFragment.scrollToCategory((HubsCategory) objects.get(position));
		}
	};

	/**
	 * Views of one row plus the position it was last bound to, kept in the row's tag.
	 */
	public static class ViewHolder {
		public TextView displayItem;
		public TextView letterItem;
		public ImageView imgItem;
		public int position;
	}

	@Override
	public int getCount() {
		// Zero before the first reload, while objects is still null.
		if (objects == null) {
			return 0;
		}
		return objects.size();
	}

	@SuppressLint("NewApi")
	private GradientDrawable getCircleWithColor(Resources resources, int color) {
		GradientDrawable circle = null;
		try {

			circle = (GradientDrawable) resources.getDrawable(R.drawable.circle);
			// mutate gives this drawable its own state, so tinting it does not change other
			// drawables loaded from the same resource.
			circle.mutate();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// From Jelly Bean on, the fill is set as a two-stop gradient of a single colour,
				// which gives a solid fill; older versions use setColor.
				circle.setColors(new int[] { color, color });
			} else {
				circle.setColor(color);
			}
		} catch (Exception ignore) {
			circle = null;
		}
		return circle;
	}
}
