/*
 * Drives a stored, resumable charge flow for a web view activity: startJsgChargeFlow reads the
 * saved action code from JsgChargeHelper and then launches ChargeActivity, posts parameters to a
 * callback URL, starts ChargeService, or clears the request and reloads the page. The activity
 * passed in is cast to ControlUrl, ControlView and ControlButton, so it must implement all three.
 * Retry counters belong to the instance and cap signature retries at five and callback posts at
 * three. Several static flags on WebviewActivity are read and reset here.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.ChargeActivity;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.dialog.alert.BaseAlertDialogs;
import com.renralia.joshige.makai.dialog.alert.ErrorOccurredDialog;
import com.renralia.joshige.makai.dialog.alert.ItemDownloadedDialog;
import com.renralia.joshige.makai.dialog.alert.RestartItemDownloadedDialog;
import com.renralia.joshige.makai.service.ChargeService;
import com.renralia.joshige.makai.webviewif.ControlButton;
import com.renralia.joshige.makai.webviewif.ControlUrl;
import com.renralia.joshige.makai.webviewif.ControlView;

public class ChargeHelper {

	/** Contextオブジェクト */
	private Activity context;

	/** ジョシゲ課金処理通信回数 */
	private int jsgChargeResponseCount = 0;

	/** googleチャージ通信回数 */
	private int googleConnectionCount = 0;

	/** googleチャージ通信数 */
	private static final int SIGNATURE_RETRY_COUNT = 5;

	/** ジョシゲ通信数 */
	private static final int JSG_CHARGE_RESPONSE_COUNT = 3;

	/** ジョシゲ課金処理インターフェース */
	private JsgChargeHelper mJoshigeChargeIf;

	/**
	 * コンストラクタ
	 * @param activity 実行activity
	 */
	public ChargeHelper(Activity activity) {
		context = activity;
		mJoshigeChargeIf = new JsgChargeHelper(context, App.getEnvironmentHelper().getAppId(), context
				.getString(R.string.advertisement_flag), context.getString(R.string.advertisement_type));
	}

	/**
	 * ジョシゲチャージフロー開始処理
	 */
	public void startJsgChargeFlow() {
		// loadData is skipped only for action 3, the case that hands the helper to ChargeService;
		// response and site result data are loaded for every action.
		if (3 != mJoshigeChargeIf.getAction()) {
			mJoshigeChargeIf.loadData();
		}
		mJoshigeChargeIf.loadResponseData();
		mJoshigeChargeIf.loadSiteResultData();
		switch (mJoshigeChargeIf.getAction()) {
		case 1:
			startChargeActivity();
			break;
		case 2:
			// A zero response code with an empty signature counts as a signature failure.
			// ChargeActivity is relaunched for counts 1 to 5; on the sixth failure the page
			// returns to the site callback URL, or reloads, and the screen is unlocked.
			if (mJoshigeChargeIf.getResponseCode() == 0
					&& mJoshigeChargeIf.getSignatureData().equals("")) {
				//署名取得エラーの場合はリトライ
				googleConnectionCount++;
				if (SIGNATURE_RETRY_COUNT >= googleConnectionCount) {
					startChargeActivity();
				} else {
					if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
						((ControlUrl)context).loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
					} else {
						((ControlUrl)context).reload();
					}
					((ControlView)context).hideLockView();
					((ControlButton)context).activeButton(true);
				}
				break;
			}
			((ControlView)context).showLockView();
			((ControlButton)context).nonActiveButton(false);
			// Error status 1 re-posts the callback while jsgChargeResponseCount is 1 to 3. On the
			// fourth error the page is restored, the counter reset and the incomplete-settlement
			// flag cleared, and control falls through to the shared cleanup below.
			if (mJoshigeChargeIf.getErrorStatus() == 1) {
				jsgChargeResponseCount++;
				if (JSG_CHARGE_RESPONSE_COUNT >= jsgChargeResponseCount) {
					mJoshigeChargeIf.setErrorStatus(0);

					((ControlUrl) context).postUrl(
							mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf
									.returnParamList().getBytes());
					break;
				}
				if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
					((ControlUrl)context).loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
				} else {
					((ControlUrl)context).reload();
				}
				((ControlView)context).hideLockView();
				((ControlButton)context).activeButton(true);
				jsgChargeResponseCount = 0;
				WebviewActivity.incompleteSettlementing = false;
			}
			else {
				// Without an error, the parameters are posted to the callback URL and the switch
				// exits early, skipping the request cleanup.
				mJoshigeChargeIf.setErrorStatus(0);
				((ControlUrl) context).postUrl(
						mJoshigeChargeIf.getCallBackUrl(), mJoshigeChargeIf
								.returnParamList().getBytes());
				break;
			}
			
			// 現在のリクエスト情報をクリア
			mJoshigeChargeIf.saveRequestUrl("");
			mJoshigeChargeIf.setAction(0);
			mJoshigeChargeIf.saveData();
			mJoshigeChargeIf.saveSiteResultData();

			// キャンセルにて返す
			context.setResult(Activity.RESULT_CANCELED, null);
			break;
		case 3:
			// ジョシゲへの通信を開始
			new ChargeService(mJoshigeChargeIf, this).execute();
			break;
		case 4:
			startChargeActivity();
			break;
		case 5:
			// 現在のリクエスト情報をクリア
			mJoshigeChargeIf.saveRequestUrl("");
			// 強制終了で処理中の場合、またはエラーメッセージされている場合はリロードしない
			if (!WebviewActivity.incompleteSettlementing) {
				if (WebviewActivity.chargeErrorMessage.equals("")) {
					if (!mJoshigeChargeIf.getSiteCallBackUrl().equals("")) {
						((ControlUrl)context).loadUrl(mJoshigeChargeIf.getSiteCallBackUrl());
					} else {
						((ControlUrl)context).reload();
					}
				} else {
					((ControlView)context).hideLockView();
					((ControlButton)context).activeButton(true);
				}
			}

			mJoshigeChargeIf.setAction(0);
			mJoshigeChargeIf.saveData();
			mJoshigeChargeIf.saveSiteResultData();

			// Runs after the save: a pending incomplete settlement whose request URL is now empty
			// is finalised. With response code 0, either the lock is released when an error
			// message exists or ItemDownloadedDialog is shown, and the flag is cleared either way.
			if (WebviewActivity.incompleteSettlementing
					&& mJoshigeChargeIf.loadRequestUrl().equals("")) {
				if (mJoshigeChargeIf.getResponseCode() == 0) {
					if (!WebviewActivity.chargeErrorMessage.equals("")) {
						((ControlView)context).hideLockView();
						((ControlButton)context).activeButton(true);
					} else {
						BaseAlertDialogs dialog = new ItemDownloadedDialog(
								context);
						dialog.show();
					}
				}
				WebviewActivity.incompleteSettlementing = false;
			}
			break;
		default:
			break;
		}
	}

	/** ジョシゲチャージ 認証処理Activity呼び出し */
	private void startChargeActivity() {
		Intent intent = new Intent(context, ChargeActivity.class);
		// The current action code is passed as the request code for the activity result.
		context.startActivityForResult(intent, mJoshigeChargeIf.getAction());
	}

	/** ジョシゲチャージ リトライ判定
	 * @param url リトライURL
	 * @param isRetryProcess リトライ実行フラグ
	 */
	public void checkRetryCharge(String url, boolean isRetryProcess) {
		// Resets the signature retry count, so each URL check starts a fresh allowance of five.
		googleConnectionCount = 0;
		int result = mJoshigeChargeIf.handlingJsgUrl(url);
		switch (result) {
			// ジョシゲのリトライ
			case 1:
				if(isRetryProcess) {
					WebviewActivity.retryProcess = true;
				}
				startJsgChargeFlow();
				break;
			// リダイレクト
			case 2:
				errorComfirmDialog();
				break;
			// 再度ジョシゲURL
			case 3:
				reStartComfirmDialog();
				break;
			default:
				// 何もしない
				break;
		}
	}

	/** アイテムのステータスに応じて処理をする */
	public void reStartComfirmDialog() {
		// 処理中メッセージ表示有の場合
		if(WebviewActivity.retryMessage) {
			// リカバリ成功であればアイテム購入確認ダイアログ 不可の場合、処理を進める
			if (mJoshigeChargeIf.getResponseCode() == 0) {
				BaseAlertDialogs dialog = new RestartItemDownloadedDialog(
						context, this, mJoshigeChargeIf);
				dialog.show();
			} else {
				startJsgChargeFlow();
			}
		}
		// 処理中メッセージ表示が無しの場合、処理を進める
		else {
			startJsgChargeFlow();
		}
	}

	/** リダイレクト時エラーダイアログ表示 */
	public void errorComfirmDialog() {
		BaseAlertDialogs dialog = new ErrorOccurredDialog(
				context, this, mJoshigeChargeIf);
		dialog.show();
	}
}
