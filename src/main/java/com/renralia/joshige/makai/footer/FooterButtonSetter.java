/*
 * Fills the five footer slots from the page's button names. Each slot gets the image matching its
 * name and a click handler that plays the default sound effect and then runs the matching activity
 * action. getImage and onFooterButton must stay in step: a name that has an image also needs an
 * action.
 */
package com.renralia.joshige.makai.footer;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.bgm.SePlayer;

import java.util.ArrayList;

/**
 * フッターパラメータ(5つのボタン名)からフッターボタンを作る: 枠ごとに画像と処理を設定し、
 * 名前のない(未知の)枠は隠す。
 */
public class FooterButtonSetter {

	private final WebviewActivity activity;

	public FooterButtonSetter(Activity activity) {
		// The activity must be a WebviewActivity; otherwise this cast throws.
		this.activity = (WebviewActivity) activity;
	}

	public void createFooterForParams(ArrayList<String> params) {
		for (int i = 0; i < FooterHelper.BUTTON_IDS.length; i++) {
			ImageButton button = (ImageButton) activity.findViewById(FooterHelper.BUTTON_IDS[i]);
			// params needs at least five entries, one per slot. The name is final so the click
			// listener can capture it.
			final String name = params.get(i);
			int image = getImage(name);
			// INVISIBLE rather than GONE keeps the slot's space, so the remaining buttons stay in
			// their positions.
			if (image == 0) {
				button.setVisibility(View.INVISIBLE);
				continue;
			}
			button.setImageResource(image);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SePlayer.getInstance().defaultSePlay();
					onFooterButton(name);
				}
			});
		}
	}

	private static int getImage(String name) {
		switch (name) {
			case "back":
				return R.drawable.footer_back;
			case "top":
				return R.drawable.footer_top;
			case "support":
				return R.drawable.footer_support;
			case "reload":
				return R.drawable.footer_reload;
			default:
				return 0;
		}
	}

	/**
	 * Names without a case do nothing. Such names never reach this method, because their buttons
	 * stay hidden.
	 */
	private void onFooterButton(String name) {
		switch (name) {
			case "back":
				activity.back();
				break;
			case "top":
				activity.goToTop();
				break;
			case "support":
				activity.menupopOpen();
				break;
			case "reload":
				activity.reload();
				break;
		}
	}
}
