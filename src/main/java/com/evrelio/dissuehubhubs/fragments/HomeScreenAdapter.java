/*
 * Binds hub categories to home-screen grid cells. Each cell shows either a fixed drawable, chosen
 * first by the category's title and then by its type, or the category's capital letter when
 * nothing matches, with the lowercased title beneath. getView inflates a cell only when no
 * recycled view is offered, and caches the cell's child views and fonts in a ViewHolder stored as
 * the view's tag. A recycled cell is redrawn only when it last showed a different position. The
 * adapter reads the caller's own list, so the caller's later changes to it appear after
 * notifyDataSetChanged.
 */
package com.evrelio.dissuehubhubs.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.dissuehubhubs.R;
import com.evrelio.dissuehubhubs.content.AppDetails;
import com.evrelio.dissuehubhubs.hubs.HubsCategory;

import java.util.ArrayList;
import java.util.Locale;

public class HomeScreenAdapter extends ArrayAdapter<HubsCategory> {

	/****************************************************************************
	 * Class Methods - Overriden Methods
	 ***************************************************************************/
	public HomeScreenAdapter(Context context, ArrayList<HubsCategory> categories) {
		super(context, R.id.pager_grid_view, categories);
		// The list object passed in is kept, not copied; getCount and getView both read it
		// directly.
		this.categories = categories;
		this.context = context;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Read before recycling, so position must be a valid index into categories.
		HubsCategory category = categories.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(
					R.layout.baseview_hubs_pager_grid_cell, parent, false);

			holder = new ViewHolder();

			// -1 never equals a real position, so a freshly inflated cell always goes through the
			// binding block below.
			holder.position = -1;
			holder.cellIcon = (ImageView) convertView.findViewById(R.id.homescreen_cell_image);
			holder.cellTitle = (TextView) convertView.findViewById(R.id.homescreen_cell_title);
			
			// Fonts are applied only at inflation; recycled cells keep the typefaces set here.
			AppDetails.setFont(holder.cellTitle, "RobotoCondensed-Bold");
			
			holder.letterItem = (TextView) convertView.findViewById(R.id.letterIcon);
			
			AppDetails.setFont(holder.letterItem, "RobotoSlab-Bold");
			
			// The drawable lookups below read this field, which is assigned only when a cell is
			// inflated.
			resources = convertView.getResources();

		} else {
			// A recycled view carries the holder that was set as its tag at the end of binding.
			holder = (ViewHolder) convertView.getTag();
		}

		// The check compares indexes only: a recycled cell that last showed this same position is
		// returned as is, even if the category at that index has since changed.
		if (holder.position != position) {
			// Title rules are tested before type rules, and every comparison ignores case. For
			// example, a category titled "News" with type "twitter" gets the news drawable, not
			// the twitter one.
			holder.position = position;
			
			//ICONS ARE HARDCODED BY TITLE FIRST, THEN BY TYPE
			String title = category.getTitle();
			
			//Industry News
			if (title.equalsIgnoreCase("Industry News")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_industry));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//ebooks
			} else if (title.equalsIgnoreCase("ebooks")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_ebooks));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//News
			} else if (title.equalsIgnoreCase("News")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_news));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//Tutorials
			} else if (title.equalsIgnoreCase("Tutorials")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_tutorials));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//Knowledge Base
			} else if (title.equalsIgnoreCase("Knowledge Base")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_support));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			
			//TYPE has to be considered as well
			
			//TWITTER
			} else if (category.type.equalsIgnoreCase("twitter")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_twitter));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//FACEBOOK
			} else if (category.type.equalsIgnoreCase("facebook")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_facebook));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//YOUTUBE
			} else if (category.type.equalsIgnoreCase("youtube")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_videos));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			
			//VIMEO
			} else if (category.type.equalsIgnoreCase("vimeo")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_videos));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			
			//FLICKR
			} else if (category.type.equalsIgnoreCase("flickr")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_pictures));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//TUMBLR
			} else if (category.type.equalsIgnoreCase("tumblr")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_tumblr));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			
			//GOOGLE PLUS
			} else if (category.type.equalsIgnoreCase("google")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_googleplus));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			
			//SLIDESHARE
			} else if (category.type.equalsIgnoreCase("slideshare")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_slideshare));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			} else if (category.type.equalsIgnoreCase("local_flipbook")) {
				// Both flipbook types load a drawable but leave the icon and the letter invisible,
				// so these cells show only their title.
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_flipbooks));
				holder.cellIcon.setVisibility(View.INVISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
			
			// FLIPBOOKS
			} else if (category.type.equalsIgnoreCase("flipbook")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_flipbooks));
				holder.cellIcon.setVisibility(View.INVISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//INSTAGRAM
			} else if (category.type.equalsIgnoreCase("instagram")) {
				holder.cellIcon.setImageDrawable(resources.getDrawable(R.drawable.hs_instagram));
				holder.cellIcon.setVisibility(View.VISIBLE);
				holder.letterItem.setVisibility(View.INVISIBLE);
				
			//NO MATCHING ICON, SHOW THE CAPITAL LETTER INSTEAD
			} else {
				// Fallback: the drawable is hidden and the category's capital letter, uppercased
				// in the default locale, is shown in its place.
				holder.cellIcon.setVisibility(View.INVISIBLE);
				holder.letterItem.setVisibility(View.VISIBLE);
				holder.letterItem.setText(category.getCapitalLetter().toUpperCase(Locale.getDefault()));
			}
			
			holder.cellTitle.setTextColor(Color.WHITE);
			// toLowerCase() without an argument uses the default locale; for example, "Industry
			// News" is shown as "industry news".
			holder.cellTitle.setText(category.getTitle().toLowerCase());
			
			holder.position = position;
			// Storing the holder with its new position is what lets the next getView call for this
			// view skip rebinding.
			convertView.setTag(holder);
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero cells, so the grid asks getView for no positions.
		return (categories == null) ? 0 : categories.size();
	}

	/****************************************************************************
	 * Class Variables
	 ***************************************************************************/
	ArrayList<HubsCategory> categories;
	Context context;
	Resources resources;
	
	/****************************************************************************
	 * View Holder
	 ***************************************************************************/
	private static class ViewHolder {
		public ImageView cellIcon;
		public TextView cellTitle, letterItem;
		/**
		 * Position this holder's view was last bound to; -1 until the first binding.
		 */
		public int position;
	};
}
