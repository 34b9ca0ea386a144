/*
 * Confirms a purchase with the server in the background, records the outcome as the next charge
 * action, and always hands back to the charge flow on the main thread.
 */
package com.renralia.joshige.makai.service;

import android.net.Uri;
import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.adv.AdvHelper;
import com.renralia.joshige.makai.delegate.ItemInfoDelegate;
import com.renralia.joshige.makai.task.TaskExecutor;
import com.renralia.joshige.makai.util.ChargeHelper;
import com.renralia.joshige.makai.util.ItemInfo;
import com.renralia.joshige.makai.util.ItemInfoService;
import com.renralia.joshige.makai.util.JsgChargeHelper;
import com.renralia.joshige.makai.util.Preference;

import org.json.JSONObject;

/**
 * 購入をジョシゲで確認する(action 3)。確認できれば action 4(消費へ)にして購入を広告サービスへ報告し、
 * 拒否・通信失敗ならエラーステータス 1 で action 2 に戻す(ChargeHelper が結果を送り直す)。
 * どちらもメインスレッドで ChargeHelper.startJsgChargeFlow() に続ける。
 */
public class ChargeService {

	private static final String CHARGE_CONFIRM_PATH = "/api/charge_confirm";

	private final JsgChargeHelper jsgChargeHelper;
	private final ChargeHelper chargeHelper;

	public ChargeService(JsgChargeHelper jsgChargeHelper, ChargeHelper chargeHelper) {
		this.jsgChargeHelper = jsgChargeHelper;
		this.chargeHelper = chargeHelper;
	}

	public void execute() {
		// The product ID and request body are captured on the main thread before the task starts,
		// so later changes to the helper do not alter this request.
		final String productId = jsgChargeHelper.getProductId();
		final String body = "app_id=" + Uri.encode(App.getEnvironmentHelper().getAppId())
				+ "&sns_id=" + Uri.encode(Preference.getSavedAppSnsId())
				+ "&product_id=" + Uri.encode(productId)
				+ "&u_charge_info_id=" + Uri.encode(jsgChargeHelper.getChargeInfoId())
				+ "&purchase_data=" + Uri.encode(jsgChargeHelper.getPurchaseDate())
				+ "&signature=" + Uri.encode(jsgChargeHelper.getSignatureData());
		TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					String answer = TaskExecutor.request(App.getEnvironmentHelper().getJoshigeUrl() + CHARGE_CONFIRM_PATH, body);
					// optString returns "" for a missing field, so only an explicit status of "0"
					// counts as confirmed.
					return new JSONObject(answer).optString("status").equals("0");
				} catch (Exception e) {
					// Any failure, network or parsing, is treated like a refusal.
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean confirmed) {
				// Runs on the main thread. doInBackground never returns null, so unboxing is safe
				// here.
				if (confirmed) {
					jsgChargeHelper.setAction(4);
					// The state is saved before the report starts, so the new action is already
					// recorded even if reporting fails.
					jsgChargeHelper.saveData();
					registerPurchase(productId);
				} else {
					jsgChargeHelper.setAction(2);
					jsgChargeHelper.setErrorStatus(1);
					// Both the action and the error status are saved together before the flow
					// restarts.
					jsgChargeHelper.saveData();
				}
				// Called on both paths, after the save, so the flow continues from the newly
				// stored action.
				chargeHelper.startJsgChargeFlow();
			}
		});
	}

	/** 確認済みの購入を、商品情報(価格・通貨)を取ってから広告サービスへ報告する */
	private void registerPurchase(final String productId) {
		// The item info is loaded first so that the report can carry the price and currency.
		try {
			new ItemInfoService().load(new ItemInfoDelegate() {
				@Override
				public void onLoaded(ItemInfo itemInfo) {
					new AdvHelper(productId, itemInfo).registerPurchase();
				}
			});
		} catch (Exception e) {
			// 報告できなくても課金処理は続ける
		}
	}
}
