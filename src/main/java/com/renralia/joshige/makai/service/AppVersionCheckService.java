/*
 * Fetches the latest app version and update type in the background and returns both in a map under
 * "version" and "updateType".
 */
package com.renralia.joshige.makai.service;

import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.task.TaskExecutor;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * アプリの最新バージョンと更新タイプを取得する。失敗時はバージョン0(更新なし)
 */
public class AppVersionCheckService {

	public void execute(final ActivityServiceDelegate<HashMap<String, Integer>> delegate) {
		TaskExecutor.execute(new AsyncTask<Void, Void, HashMap<String, Integer>>() {
			@Override
			protected HashMap<String, Integer> doInBackground(Void... params) {
				HashMap<String, Integer> result = new HashMap<>();
				// Both default to 0, so any failure reports no update.
				int version = 0;
				int updateType = 0;
				try {
					JSONObject json = new JSONObject(TaskExecutor.request(App.getEnvironmentHelper().getJoshigeUrl()
							+ "/api/app_version?app_id=" + App.getEnvironmentHelper().getAppId(), null));
					version = json.getInt("version");
					updateType = json.getInt("update_type");
				} catch (Exception e) {
					// If "version" parses but "update_type" is missing, version is still reset to
					// 0, and updateType stays 0.
					version = 0;
				}
				result.put("version", version);
				result.put("updateType", updateType);
				return result;
			}

			@Override
			protected void onPostExecute(HashMap<String, Integer> result) {
				delegate.onCompleted(result);
			}
		});
	}
}
