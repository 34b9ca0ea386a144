/*
 * On the shared thread pool, registers an app start through AdvHelper when the advertisement_flag
 * resource is "0", then hands null to the delegate on the main thread.
 */
package com.renralia.joshige.makai.service;

import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.adv.AdvHelper;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.task.TaskExecutor;

/**
 * ロゴ画面のバックグラウンド処理: 広告サービスへアプリ起動を通知する(advertisement_flagが"0"の場合)
 */
public class LogoService {

	public void execute(final ActivityServiceDelegate<Void> delegate) {
		TaskExecutor.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (App.getInstance().getString(R.string.advertisement_flag).equals("0")) {
					new AdvHelper().registerAppStart();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs for both flag values, so the logo screen gets its callback either way.
				delegate.onCompleted(null);
			}
		});
	}
}
