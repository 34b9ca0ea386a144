/*
 * Looks up locationView once in the constructor, then shows it, hides it or tests it through its
 * visibility.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.view.View;

import com.renralia.joshige.makai.R;

/**
 * ページ読み込み中にWebviewを覆うローディングビュー(activity_webviewのlocationView)の表示切替
 */
public class LocationViewHelper {

	private final View locationView;

	public LocationViewHelper(Activity activity) {
		// Must be built after the activity's content view holding locationView is set, or the
		// lookup finds nothing.
		locationView = activity.findViewById(R.id.locationView);
	}

	public void showLocationViewLayout() {
		locationView.setVisibility(View.VISIBLE);
	}

	public void hideLocationViewLayout() {
		locationView.setVisibility(View.GONE);
	}

	public boolean isLocationViewVisible() {
		return locationView.getVisibility() == View.VISIBLE;
	}
}
