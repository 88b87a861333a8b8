/*
 * Slides a view into or out of its place over 300 ms, moving it by its own height. Visibility
 * changes at the edges of the animation: the view becomes visible as the slide-in starts and is
 * removed from layout only once the slide-out ends.
 */
package com.zenrarel.travelcamera.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {
	public static void show (final View animView) {
		// Y runs from 1.0 of the view's own height below its resting place to 0, so the view rises
		// into position from its bottom edge.
		TranslateAnimation showAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		showAnim.setDuration(300);
		showAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		animView.startAnimation(showAnim);
	}

	public static void hide (final View animView) {
		TranslateAnimation hideAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		hideAnim.setDuration(300);
		hideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set here rather than at the start, so the view stays visible for the
				// whole slide-down.
				animView.setVisibility(View.GONE);
			}
		});
		animView.startAnimation(hideAnim);
	}
}
