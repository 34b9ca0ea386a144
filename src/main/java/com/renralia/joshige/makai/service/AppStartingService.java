/*
 * Runs the session check first, and only then, unless the popup banner is active, fetches and
 * stores the unread popup IDs. Each branch ends by calling the delegate with null, so the caller
 * always resumes after the check.
 */
package com.renralia.joshige.makai.service;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.delegate.TaskDelegate;
import com.renralia.joshige.makai.task.CheckSessionTask;
import com.renralia.joshige.makai.task.TaskExecutor;
import com.renralia.joshige.makai.util.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * ゲーム画面の復帰時処理: セッション確認のあと、ポップアップバナー表示直後でなければ
 * 既読日時より後の未読ポップアップIDを取得して保存する。
 */
public class AppStartingService {

	private final boolean popupBannerActive;

	/**
	 * The activity argument is not stored.
	 */
	public AppStartingService(Activity activity, boolean popupBannerActive) {
		this.popupBannerActive = popupBannerActive;
	}

	public void execute(final ActivityServiceDelegate<Void> delegate) {
		new CheckSessionTask(WebviewActivity.CALL_KIND_APP_START).execute(new TaskDelegate<Void>() {
			@Override
			public void onCompleted(Void result) {
				// Skips the popup request when the banner is active, as the class comment
				// describes.
				if (popupBannerActive) {
					delegate.onCompleted(null);
				} else {
					TaskExecutor.execute(new PopupIdsTask(delegate));
				}
			}
		});
	}

	/** 未読ポップアップIDの取得(失敗時は保存済みのまま) */
	private static class PopupIdsTask extends AsyncTask<Void, Void, String> {

		private final ActivityServiceDelegate<Void> delegate;

		PopupIdsTask(ActivityServiceDelegate<Void> delegate) {
			this.delegate = delegate;
		}

		@Override
		protected String doInBackground(Void... params) {
			// The app ID and saved read date are URL-encoded, so characters such as spaces or
			// colons in the date stay inside the query value.
			String url = App.getEnvironmentHelper().getJoshigeUrl() + "/api/popup_ids?app_id="
					+ Uri.encode(App.getEnvironmentHelper().getAppId()) + "&read_date=" + Uri.encode(Preference.getPopupReadDate());
			try {
				return new JSONObject(TaskExecutor.request(url, null)).getString("popup_ids");
			} catch (IOException | JSONException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String popupIds) {
			// On null the previously saved IDs are kept.
			if (popupIds != null) {
				Preference.savePopupIds(popupIds);
			}
			delegate.onCompleted(null);
		}
	}
}
