/*
 * Fetches the current agreement version on a background thread and returns it in a map under
 * "version".
 */
package com.renralia.joshige.makai.service;

import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.task.TaskExecutor;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 現在の規約バージョンを取得する。失敗時は0(規約画面を表示)
 */
public class AgreementVersionCheckService {

	public void execute(final ActivityServiceDelegate<HashMap<String, Integer>> delegate) {
		TaskExecutor.execute(new AsyncTask<Void, Void, HashMap<String, Integer>>() {
			@Override
			protected HashMap<String, Integer> doInBackground(Void... params) {
				int version;
				try {
					version = new JSONObject(TaskExecutor.request(App.getEnvironmentHelper().getJoshigeUrl()
							+ "/api/agreement_version?app_id=" + App.getEnvironmentHelper().getAppId(), null))
							.getInt("version");
				} catch (Exception e) {
					// Network, parse and missing-key failures all give 0, which leads to the
					// agreement screen.
					version = 0;
				}
				HashMap<String, Integer> result = new HashMap<>();
				result.put("version", version);
				return result;
			}

			@Override
			protected void onPostExecute(HashMap<String, Integer> result) {
				// Runs on the main thread after the request finishes.
				delegate.onCompleted(result);
			}
		});
	}
}
