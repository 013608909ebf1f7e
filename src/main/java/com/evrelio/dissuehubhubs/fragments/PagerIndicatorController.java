/*
 * Keeps a row of page-indicator dots inside a caller-supplied LinearLayout and marks one of them
 * as current. Each dot is inflated from the pageindicator layout and stored in the dots list in
 * the same order as the layout's children, so index i names the same dot in both. Either
 * constructor clears the layout and loads the active and inactive drawables once. setDots rebuilds
 * the row, and setSelected moves the highlight by swapping images on just the old and new dots. A
 * lastSelected of -1 means no dot is highlighted.
 */
package com.evrelio.dissuehubhubs.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrelio.dissuehubhubs.R;

import java.util.ArrayList;

public class PagerIndicatorController {

	private LinearLayout layout;
	/**
	 * Index of the dot showing activeImage, or -1 when none; highlightDot uses it to reset only
	 * the previously highlighted dot.
	 */
	private int lastSelected = -1;
	private Drawable activeImage;
	private Drawable inActiveImage;
	private ArrayList<Dot> dots;
	private LayoutInflater inflater;

	// Set the layout for the pager indicator, will throw error if null
	public PagerIndicatorController(int numDots, LinearLayout l) {
		if (l == null) {
			throw new NullPointerException("Layout cannot be null");
		}
		layout = l;
		// Clears views already in the layout so its children match the empty dots list.
		layout.removeAllViews();
		dots = new ArrayList<Dot>();
		inflater = (LayoutInflater) layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources resources = layout.getResources();
		activeImage = resources.getDrawable(R.drawable.activedot);
		inActiveImage = resources.getDrawable(R.drawable.inactivedot);

		for (int i = 0; i < numDots; i++) {
			addDot();
		}
	}

	// Set the layout not the dots yet
	public PagerIndicatorController(LinearLayout l) {
		if (l == null) {
			throw new NullPointerException("Layout cannot be null");
		}
		layout = l;
		inflater = (LayoutInflater) layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout.removeAllViews();
		Resources resources = layout.getResources();
		activeImage = resources.getDrawable(R.drawable.activedot);
		inActiveImage = resources.getDrawable(R.drawable.inactivedot);

		dots = new ArrayList<Dot>();
	}

	/**
	 * Rebuilds the row with num dots and highlights selected; a selected value at or past num is
	 * rejected after the old row is cleared but before any dot is added.
	 */
	public void setDots(int num, int selected) {
		dots.removeAll(dots);
		layout.removeAllViews();
		// The old dots are gone, so none of the new ones is highlighted yet
		lastSelected = -1;
		if (selected >= num) {
			throw new NullPointerException("Selected index cannot be greater than the number of dots");
		}
		for (int i = 0; i < num; i++) {
			addDot();
			// The highlight comes right after dot i is added because highlightDot refuses an index
			// not yet in the list; with num 3 and selected 1, dot 1 is highlighted when the list
			// holds two dots.
			if (i == selected) {
				highlightDot(selected);
			}
		}
	}

	public void setSelected(int index) {
		highlightDot(index);

	}

	public void setDots(int num) {
		dots.removeAll(dots);
		layout.removeAllViews();
		// The old dots are gone, so none of the new ones is highlighted yet
		lastSelected = -1;
		for (int i = 0; i < num; i++) {
			addDot();
		}

	}

	/**
	 * True once at least one dot exists; callers check this before setSelected, which throws on an
	 * empty row.
	 */
	public Boolean hasItems() {
		return dots.size() > 0;
	}

	private void addDot() {
		Log.i("Pager Indicator", "adding dot");
		if (layout == null) {
			throw new NullPointerException("Layout cannot be null");
		}

		Dot dot = new Dot();
		// Inflated against the layout without attaching it, then added below, so the dot gets the
		// layout's params and joins the dots list and the layout's children in step.
		dot.view = inflater.inflate(R.layout.pageindicator, layout, false);
		dot.frame = (FrameLayout) dot.view.findViewById(R.id.indicatorFrame);
		dot.image = (ImageView) dot.frame.findViewById(R.id.dot_image);
		dots.add(dot);

		layout.addView(dot.view);
	}

	private void highlightDot(int index) {
		if (index >= dots.size()) {
			throw new NullPointerException("Index of Dot is larger than the number of dots in the view");
		}

		// Selecting the current dot again changes nothing; otherwise the old dot goes back to
		// inActiveImage if it still exists, and the new one gets activeImage.
		if (index != lastSelected) {
			if (lastSelected > -1 && lastSelected < dots.size()) {
				dots.get(lastSelected).image.setImageDrawable(inActiveImage);
			}
			dots.get(index).image.setImageDrawable(activeImage);
			lastSelected = index;

		}
	}

	/**
	 * Views of one inflated dot: image receives the drawable swaps, and view is the child added to
	 * the layout.
	 */
	private class Dot {
		public ImageView image;
		public FrameLayout frame;
		public View view;
	}

}
