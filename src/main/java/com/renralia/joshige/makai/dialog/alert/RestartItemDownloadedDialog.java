/*
 * Asks the user to resume an unfinished purchase, naming its product ID, and restarts the saved
 * charge flow on "OK".
 */
package com.renralia.joshige.makai.dialog.alert;

import android.app.Activity;

import com.renralia.joshige.makai.util.ChargeHelper;
import com.renralia.joshige.makai.util.JsgChargeHelper;

/**
 * 前回の購入が途中で切れていた時の確認。「OK」で保存済みの課金処理を再開する。
 */
public class RestartItemDownloadedDialog extends BaseAlertDialogs {

	private final ChargeHelper chargeHelper;

	public RestartItemDownloadedDialog(Activity activity, ChargeHelper chargeHelper, JsgChargeHelper jsgChargeHelper) {
		super(activity, "購入処理の再開",
				"前回のアイテム購入(" + jsgChargeHelper.getProductId() + ")が完了していません。\n購入処理を再開します。");
		this.chargeHelper = chargeHelper;
	}

	@Override
	protected void onPositive() {
		// The flow continues from whatever charge state was saved.
		chargeHelper.startJsgChargeFlow();
	}
}
