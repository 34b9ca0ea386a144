/*
 * Confirms that a resumed purchase finished. On "OK" the screen is unlocked and the page is
 * reloaded.
 */
package com.renralia.joshige.makai.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.makai.webviewif.ControlButton;
import com.renralia.joshige.makai.webviewif.ControlUrl;
import com.renralia.joshige.makai.webviewif.ControlView;

/**
 * 途中で切れた購入を再開して完了した時の知らせ。「OK」で画面のロックを解き、ページを読み直して
 * 購入したアイテムを反映する。activity は ControlUrl、ControlView、ControlButton であること。
 */
public class ItemDownloadedDialog extends BaseAlertDialogs {

	public ItemDownloadedDialog(Activity activity) {
		super(activity, "購入完了", "アイテムの購入が完了しました。");
	}

	/**
	 * Unlocking comes before the reload, so the reloaded page can be used at once.
	 */
	@Override
	protected void onPositive() {
		((ControlView) activity).hideLockView();
		((ControlButton) activity).activeButton(true);
		((ControlUrl) activity).reload();
	}
}
