/*
 * Looks up the footer bar and its five buttons once, then recolours, resizes, enables or disables
 * them. A button is found by the index of its name in the page's params. This ties the order of
 * params to the order of BUTTON_IDS.
 */
package com.renralia.joshige.makai.footer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.util.DisplayHelper;

import java.util.ArrayList;

/**
 * フッターバー(画面下の余白に置く5つのボタン枠)の設定。
 * params はページが送る5つのボタン名("back", "top", "support", "reload", 空き枠は"")で、i番目が枠iのボタン。
 * ボタン名で操作するメソッドは、パラメータ未受信やその名前のボタンがない場合に例外を投げる。
 */
public class FooterHelper {

	/** フッターボタン枠のID(左から) */
	static final int[] BUTTON_IDS = { R.id.footerButton1, R.id.footerButton2, R.id.footerButton3,
			R.id.footerButton4, R.id.footerButton5 };

	/** フッターの高さ(下部余白) */
	public int footerHeight = 0;

	/**
	 * Cached in the constructor, so the activity's layout must already be set by then.
	 */
	private final View footerBar;
	private final ImageButton[] buttons = new ImageButton[BUTTON_IDS.length];

	public FooterHelper(Activity activity) {
		footerBar = activity.findViewById(R.id.footerBarLayout);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			buttons[i] = (ImageButton) activity.findViewById(BUTTON_IDS[i]);
		}
	}

	/** フッタータイプに応じたフッターにする */
	public void setFooter(FooterType type) {
		footerBar.setBackgroundColor(type.color);
	}

	/** すべてのボタンの有効・無効を設定する */
	public void setAllbuttonEnable(ArrayList<String> params, boolean enabled) throws Exception {
		// Only checks that params exists; all five buttons are changed whatever names they carry,
		// hidden ones included.
		checkParams(params);
		for (ImageButton button : buttons) {
			button.setEnabled(enabled);
		}
	}

	/** name のボタンの有効・無効を設定する */
	public void setButtonEnabled(ArrayList<String> params, boolean enabled, String name) throws Exception {
		getButton(params, name).setEnabled(enabled);
	}

	/** name のボタンが有効か */
	public boolean isButtonEnabled(ArrayList<String> params, String name) throws Exception {
		return getButton(params, name).isEnabled();
	}

	/** フッターバーの高さを9:16画面の下部余白に合わせる */
	public void resizeFooter(DisplayHelper displayHelper) {
		// The blank height is truncated to whole pixels; a blank of 87.6 gives 87. footerHeight is
		// also what FooterAnimator is expected to slide by.
		footerHeight = (int) displayHelper.getBottomBlank();
		ViewGroup.LayoutParams params = footerBar.getLayoutParams();
		params.height = footerHeight;
		// The params object is set back so that the new height is applied.
		footerBar.setLayoutParams(params);
	}

	private ImageButton getButton(ArrayList<String> params, String name) throws Exception {
		checkParams(params);
		// indexOf returns the first match. With params ["back", "top", "", "", "reload"], "reload"
		// gives index 4 (footerButton5), and "" gives slot 2 only.
		int index = params.indexOf(name);
		if (index < 0) {
			throw new Exception("no footer button: " + name);
		}
		return buttons[index];
	}

	private static void checkParams(ArrayList<String> params) throws Exception {
		if (params == null) {
			throw new Exception("no footer params");
		}
	}
}
