/*
 * Holds the app ID and three base URLs for the chosen environment in static fields, so a single
 * setter call affects every instance. Each setter reads a fixed set of string resources. Staging
 * and test share the test joshige URL and the staging resource URL and differ only in app ID and
 * site URL. Until a setter runs, each getter falls back to the production resource.
 */
package com.renralia.joshige.makai.util;

import android.content.Context;

import com.renralia.joshige.makai.R;

public class EnvironmentHelper {
	private Context context;
	private static String appId;
	private static String siteUrl;
	private static String joshigeUrl;
	private static String resourceUrl;

	public EnvironmentHelper(Context c) {
		context = c;
	}

	public void setProduction() {
		setEnvironmentValues(
			context.getString(R.string.app_id),
			context.getString(R.string.site_url),
			context.getString(R.string.joshige_url),
			context.getString(R.string.resource_url)
		);
	}

	public void setStaging() {
		setEnvironmentValues(
			context.getString(R.string.app_staging_id),
			context.getString(R.string.site_staging_url),
			context.getString(R.string.joshige_test_url),
			context.getString(R.string.resource_staging_url)
		);
	}

	public void setTest() {
		setEnvironmentValues(
			context.getString(R.string.app_test_id),
			context.getString(R.string.site_test_url),
			context.getString(R.string.joshige_test_url),
			context.getString(R.string.resource_staging_url)
		);
	}

	public void setJoshigePreTest() {
		setEnvironmentValues(
			context.getString(R.string.app_test_id),
			context.getString(R.string.site_pre_test_url),
			context.getString(R.string.joshige_pre_test_url),
			context.getString(R.string.resource_pre_test_url)
		);
	}

	/**
	 * These four fields are assigned only here, and always together, so a setter never leaves one
	 * environment's values mixed with another's.
	 */
	private void setEnvironmentValues(String appIdStr, String siteUrlStr, String joshigeUrlStr, String resourceUrlStr) {
		appId = appIdStr;
		siteUrl = siteUrlStr;
		joshigeUrl = joshigeUrlStr;
		resourceUrl = resourceUrlStr;
	}

	/** アプリID APIキーを取得 */
	public String getAppId() {
		// A null value means no setter has run yet; the fallback is the same app ID resource that
		// setProduction uses.
		return appId == null ? context.getString(R.string.app_id) : appId;
	}

	/**
	 * サイトURLを取得
	 * @return サイトURL
	 **/
	public String getSiteUrl() {
		return siteUrl == null ? context.getString(R.string.site_url) : siteUrl;
	}

	/**
	 * ジョシゲ処理SDK URLを取得
	 * @return ジョシゲ処理SDK URL
	 **/
	public String getJoshigeUrl() {
		return joshigeUrl == null ? context.getString(R.string.joshige_url) : joshigeUrl;
	}

	/**
	 * リソースURLを取得
	 * @return リソースURL
	 **/
	public String getResourceUrl() {
		return resourceUrl == null ? context.getString(R.string.resource_url) : resourceUrl;
	}

}
