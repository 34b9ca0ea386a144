/*
 * Starts a non-member game from the title screen. It shows a loading spinner, then branches on the
 * stored diagnosis result. Recovery starts at once with the diagnosed SNS ID, a new user is
 * registered over the network first, and anything else shows an error. Every path ends by
 * cancelling the spinner stored on AppTopActivity. Starting the game saves the account data, pings
 * the ad API, opens the game screen and closes the title screen.
 */
package com.renralia.joshige.makai.service;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.AppTopActivity;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.adv.VLinkHelper;
import com.renralia.joshige.makai.dialog.alert.BaseAlertDialogs;
import com.renralia.joshige.makai.dialog.progress.LoadingProgressDialog;
import com.renralia.joshige.makai.task.TaskExecutor;
import com.renralia.joshige.makai.util.ConfirmResult;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * 非会員の「GAME START」: 前回起動時の診断結果でアカウントを決め、ゲーム画面を開く。
 * RECOVERYは診断のSNS IDを再開し、NODATAはサーバーに新規ユーザーを登録する(SNS IDと開始URLが返る)。
 * ERRORまたは通信失敗はアラートを出し、タイトル画面のボタンロックを解く。
 */
public class GameStartService {

	/** 新規ユーザー登録API(ジョシゲURL + パス) */
	private static final String USER_REGIST_PATH = "/api/user_regist";
	/** リカバリ時の開始URL(サイトURL + パス): 診断は開始URLを返さないため、登録時と同じサイトトップ */
	private static final String SITE_TOP_PATH = "/top";

	private final Activity activity;

	public GameStartService(final Activity activity) {
		this.activity = activity;
	}

	public void execute() {
		// Stored in AppTopActivity's static field, because startGame and showError cancel it
		// through that field, possibly after the async registration.
		AppTopActivity.dialog = new LoadingProgressDialog(activity);
		AppTopActivity.dialog.show();

		switch (ConfirmResult.getResult()) {
			case RECOVERY:
				startGame(ConfirmResult.getRecoverySnsId(), App.getEnvironmentHelper().getSiteUrl() + SITE_TOP_PATH);
				break;
			case NODATA:
				registUser();
				break;
			// Covers ERROR and any other result.
			default:
				showError();
				break;
		}
	}

	/**
	 * 端末キーで新規ユーザーを登録し、結果でゲーム開始かエラー表示をする。
	 */
	private void registUser() {
		// The terminal key is read on the main thread, before the task starts.
		final String terminalKey = VLinkHelper.getVID1();
		TaskExecutor.execute(new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					// The prefix comes from a string resource, and the values are URL-encoded as
					// UTF-8.
					String body = activity.getString(R.string.jsg_access_param_app_id)
							+ URLEncoder.encode(App.getEnvironmentHelper().getAppId(), "UTF-8")
							+ "&terminal_key=" + URLEncoder.encode(terminalKey, "UTF-8");
					JSONObject result = new JSONObject(TaskExecutor.request(
							App.getEnvironmentHelper().getJoshigeUrl() + USER_REGIST_PATH, body));
					// Success needs status "0" and a non-empty sns_id. Any other answer, or an
					// exception, falls through to null.
					if (result.optString("status").equals("0") && !result.optString("sns_id").equals("")) {
						return result;
					}
				} catch (Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				if (result == null) {
					showError();
				} else {
					// start_url becomes "" if the field is missing.
					startGame(result.optString("sns_id"), result.optString("start_url"));
				}
			}
		});
	}

	/**
	 * SNS IDと開始URLを保存し、ゲーム画面を開いてタイトル画面を閉じる。
	 */
	private void startGame(final String snsId, final String startUrl) {
		JsgCommonHelper helper = new JsgCommonHelper(activity);
		helper.setAppSnsId(snsId);
		helper.setAppStartTime("");
		// The account data and callback URL are saved before the game screen starts.
		Preference.saveAppStartData(helper);
		Preference.saveCallbackUrl(startUrl);

		VLinkHelper.accessVLinkAPI();

		AppTopActivity.dialog.cancel();
		activity.startActivity(new Intent(activity, WebviewActivity.class));
		// Finishing the title activity keeps it from remaining under the game screen.
		activity.finish();
	}

	private void showError() {
		AppTopActivity.dialog.cancel();
		// The base alert has only an "OK" button that closes it.
		AppTopActivity.alertDialog = new BaseAlertDialogs(activity, "エラー",
				"ゲームを開始できませんでした。\n時間をおいて再度お試しください。");
		AppTopActivity.alertDialog.show();
		// Releases the title screen's button lock so that the user can try again.
		AppTopActivity.isDisplayLock = false;
	}
}
