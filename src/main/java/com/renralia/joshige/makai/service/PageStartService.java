/*
 * Persists the WebView cookies of the current site URL through Preference.saveWebviewCookie each
 * time execute is called.
 */
package com.renralia.joshige.makai.service;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.util.Preference;

/**
 * サイトのページ開始時に、サイトのcookieを保存する(WebviewActivity.loadCookieが復元に使う)。
 */
public class PageStartService {

	public void execute() {
		Preference.saveWebviewCookie(App.getEnvironmentHelper().getSiteUrl());
	}
}
