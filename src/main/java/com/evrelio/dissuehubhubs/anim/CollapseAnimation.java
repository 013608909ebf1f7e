/*
 * Closes a side panel that ExpandAnimation left open. It clears the margins that hold the panel
 * aside, then plays a 400 ms slide from the caller's start offset back to its place.
 */
package com.evrelio.dissuehubhubs.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;

/**
 * Puts an opened panel back in its place and slides it there from where it was shown.
 */
public class CollapseAnimation extends TranslateAnimation {

	public CollapseAnimation(View panel, int panelWidth, int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
		// Clearing the margins first puts the panel in its closed layout at once, so the
		// translation only draws the motion. The parent must give MarginLayoutParams or the cast
		// fails.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
		params.leftMargin = 0;
		params.rightMargin = 0;
		panel.setLayoutParams(params);
		setDuration(400);
		panel.startAnimation(this);
	}
}
