/*
 * Slides the footer bar by its given height when it is shown or hidden.
 */
package com.renralia.joshige.makai.footer;

import android.app.Activity;
import android.view.View;
import android.view.animation.TranslateAnimation;

import com.renralia.joshige.makai.R;

/**
 * フッターバーを下からスライドして出し入れする。表示状態はすぐ切り替わり、スライドは見た目だけ。
 */
public class FooterAnimator {

	private static final int DURATION = 300;

	private final int height;
	private final View footerBar;

	public FooterAnimator(int height, Activity activity) {
		this.height = height;
		footerBar = activity.findViewById(R.id.footerBarLayout);
	}

	public void setFooterVisibility(boolean show) {
		int visibility = show ? View.VISIBLE : View.GONE;
		// Asking for the state the bar is already in does nothing, so the slide is not replayed.
		if (footerBar.getVisibility() == visibility) {
			return;
		}
		// fromY and toY are offsets. With a height of 120, showing moves the bar from 120 px below
		// its place up to 0 over 300 ms, and hiding does the reverse.
		TranslateAnimation slide = show ? new TranslateAnimation(0, 0, height, 0) : new TranslateAnimation(0, 0, 0, height);
		slide.setDuration(DURATION);
		footerBar.setVisibility(visibility);
		footerBar.startAnimation(slide);
	}
}
