/*
 * Slides a panel aside over 400 ms. When the slide ends, it turns the temporary translation into
 * real margins so the panel stays open; CollapseAnimation undoes those margins.
 */
package com.evrelio.dissuehubhubs.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a panel open by the given width and leaves it open when the animation ends.
 */
public class ExpandAnimation extends TranslateAnimation implements Animation.AnimationListener {

	private final View panel;
	private final int panelWidth;

	public ExpandAnimation(View panel, int panelWidth, int fromXType, float fromXValue, int toXType, float toXValue,
			int fromYType, float fromYValue, int toYType, float toYValue) {
		super(fromXType, fromXValue, toXType, toXValue, fromYType, fromYValue, toYType, toYValue);
		this.panel = panel;
		this.panelWidth = panelWidth;
		setDuration(400);
		// The listener is set before the animation starts, so onAnimationEnd is sure to be called.
		setAnimationListener(this);
		panel.startAnimation(this);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
		// Shifting both margins by the same width moves the panel right without changing its
		// width: with panelWidth 300, left is 300 and right is -300.
		params.leftMargin = panelWidth;
		params.rightMargin = -panelWidth;
		// The animation is cleared before the new margins apply, so its end translation is not
		// drawn on top of the shift.
		panel.clearAnimation();
		panel.setLayoutParams(params);
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
