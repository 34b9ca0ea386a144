/*
 * Fetches this device's recovery check from the recovery_confirm API on the thread pool and saves
 * its fields through Preference. It then reports true to the delegate on the main thread, or false
 * on any exception.
 */
package com.renralia.joshige.makai.task;

import android.net.Uri;
import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.adv.VLinkHelper;
import com.renralia.joshige.makai.delegate.TaskDelegate;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;

import org.json.JSONObject;

/**
 * この端末の端末キーでリカバリ診断を取得し、保存する。成功でtrue、失敗でfalse
 */
public class RecoveryConfirmDataTask {

	public void execute(final TaskDelegate<Boolean> delegate) {
		TaskExecutor.execute(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A null post body makes TaskExecutor.request a GET; a non-200 reply throws
					// and ends in the catch below as false.
					JSONObject json = new JSONObject(TaskExecutor.request(App.getEnvironmentHelper().getJoshigeUrl()
							+ "/api/recovery_confirm?app_id=" + App.getEnvironmentHelper().getAppId()
							+ "&terminal_key=" + Uri.encode(VLinkHelper.getVID1()), null));
					JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
					// status is required, so getString throws if it is absent; the other two fall
					// back to "" through optString.
					helper.setStatus(json.getString("status"));
					helper.setConfirmStatus(json.optString("confirm_status"));
					helper.setRecoverySnsId(json.optString("recovery_sns_id"));
					Preference.saveRecoveryData(helper);
					return true;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				delegate.onCompleted(result);
			}
		});
	}
}
