/*
 * Handles the "OK" on a charge error by clearing the stored in-progress charge state and unlocking
 * the screen. The message shows the charge info ID after a minus sign.
 */
package com.renralia.joshige.makai.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.util.ChargeHelper;
import com.renralia.joshige.makai.util.JsgChargeHelper;
import com.renralia.joshige.makai.webviewif.ControlButton;
import com.renralia.joshige.makai.webviewif.ControlView;

/**
 * ジョシゲが課金をエラーで返した時の知らせ。「OK」で処理中のリクエストを消し、画面を操作できる状態に戻す。
 * activity は ControlView、ControlButton であること。
 */
public class ErrorOccurredDialog extends BaseAlertDialogs {

	private final JsgChargeHelper jsgChargeHelper;

	/**
	 * @param chargeHelper 課金フロー(このダイアログでは使わない)
	 */
	public ErrorOccurredDialog(Activity activity, ChargeHelper chargeHelper, JsgChargeHelper jsgChargeHelper) {
		super(activity, "課金エラー", "エラーが発生しました。(-" + jsgChargeHelper.getChargeInfoId() + ")");
		this.jsgChargeHelper = jsgChargeHelper;
	}

	@Override
	protected void onPositive() {
		// The steps run in this order: clear the unfinished-settlement flag, empty the saved
		// request URL, reset the action to 0, and persist both data sets.
		WebviewActivity.incompleteSettlementing = false;
		jsgChargeHelper.saveRequestUrl("");
		jsgChargeHelper.setAction(0);
		// Both saves follow the resets, so the stored state no longer describes a charge in
		// progress.
		jsgChargeHelper.saveData();
		jsgChargeHelper.saveSiteResultData();
		((ControlView) activity).hideLockView();
		((ControlButton) activity).activeButton(true);
	}
}
