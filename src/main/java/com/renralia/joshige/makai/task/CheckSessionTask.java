/*
 * GETs the check_session API with the app ID, the saved SNS ID and the call kind, and on a 200
 * reply keeps the Set-Cookie header. On the main thread that cookie is set in CookieManager for
 * the site URL and persisted. The delegate is called with null either way.
 */
package com.renralia.joshige.makai.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.delegate.TaskDelegate;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * この端末で使うアカウント(保存済みSNS ID)をサーバーに伝え、返されたセッションcookieをサイト用に保存する。
 * callKind: WebviewActivity.CALL_KIND_APP_START(起動) / CALL_KIND_TRANSFER(データ引継ぎ)
 */
public class CheckSessionTask extends AsyncTask<Void, Void, String> {

	private final String callKind;
	private TaskDelegate<Void> delegate;

	public CheckSessionTask(String callKind) {
		this.callKind = callKind;
	}

	public void execute(TaskDelegate<Void> delegate) {
		// The delegate must be set here before the task starts, because onPostExecute calls it;
		// starting the task any other way leaves it null.
		this.delegate = delegate;
		TaskExecutor.execute(this);
	}

	/** Set-Cookieヘッダー(なし・失敗はnull)を返す */
	@Override
	protected String doInBackground(Void... params) {
		JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
		// Fills the helper from the saved start data, so getAppSnsId and getUA carry the saved SNS
		// ID.
		Preference.loadAppStartData(helper);
		String url = App.getEnvironmentHelper().getJoshigeUrl() + "/api/check_session?app_id="
				+ Uri.encode(App.getEnvironmentHelper().getAppId()) + "&sns_id=" + Uri.encode(helper.getAppSnsId())
				+ "&call_kind=" + callKind;
		try {
			HttpURLConnection connection = TaskExecutor.open(url);
			connection.setRequestProperty("User-Agent", helper.getUA());
			try {
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getHeaderField("Set-Cookie") : null;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String cookie) {
		if (cookie != null) {
			String siteUrl = App.getEnvironmentHelper().getSiteUrl();
			CookieManager.getInstance().setCookie(siteUrl, cookie);
			Preference.saveWebviewCookie(siteUrl);
		}
		delegate.onCompleted(null);
	}
}
