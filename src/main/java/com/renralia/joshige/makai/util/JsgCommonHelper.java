/*
 * Holds the start and recovery values as strings that are never null, and builds the UA suffix and
 * content URLs from the environment helper. It also reads single values out of query strings,
 * flattened JSON and links with one shared splitter.
 */
package com.renralia.joshige.makai.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * ジョシゲ共通処理: アプリのUA、起動データ・診断データの値、ページが渡す文字列の解析
 */
public class JsgCommonHelper {

	private Context context;

	/**
	 * Empty by default, and every setter turns null into "".
	 */
	private String appSnsId = "";
	private String appStartTime = "";
	private String status = "";
	private String confirmStatus = "";
	private String recoverySnsId = "";

	public JsgCommonHelper(Context context) {
		this.context = context;
	}

	/**
	 * WebViewや通信のUAに付け足すアプリの情報(アプリID、バージョン、SNS ID)
	 */
	public String getUA() {
		String version = "";
		try {
			// If the package lookup fails, the version stays "".
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Starts with a space so it can be appended to another UA; appSnsId is whatever was last
		// set, or "" if nothing was.
		return " JsgApp/" + App.getEnvironmentHelper().getAppId() + " AppVersion/" + version + " SnsId/" + appSnsId;
	}

	/**
	 * サイトURL + path + "?app_id=" + アプリID
	 */
	public String getAccessUrlForContents(String path) {
		return App.getEnvironmentHelper().getSiteUrl() + path + "?"
				+ context.getString(R.string.jsg_access_param_app_id) + App.getEnvironmentHelper().getAppId();
	}

	/**
	 * "status=0&call_back=...&sns_id=..." (先頭の"?"可) からkeyの値を返す。ない場合は""
	 */
	public String get_parameter(String query, String key) {
		// Only one leading "?" is removed before splitting.
		if (query != null && query.startsWith("?")) {
			query = query.substring(1);
		}
		return find(query, "&", "=", key, false);
	}

	/**
	 * 括弧と引用符を除いたJSON "key:value,key:value" からkeyの値を返す。ない場合は""
	 */
	public String get_json_parameter(String text, String key) {
		return find(text, ",", ":", key, false);
	}

	/**
	 * リンク "key=value&..." からkeyの値(URLデコード済み)を返す。ない場合は""
	 */
	public String get_link_value(String link, String key) {
		return find(link, "&", "=", key, true);
	}

	/**
	 * Splits on pairSeparator, then splits each pair at its first valueSeparator; the first pair
	 * whose trimmed key matches wins, and its trimmed value is returned. For example,
	 * "status=0&sns_id=ab" with key "sns_id" gives "ab", and "a=b=c" with key "a" gives "b=c".
	 */
	private static String find(String text, String pairSeparator, String valueSeparator, String key, boolean decode) {
		if (text == null || key == null) {
			return "";
		}
		for (String pair : text.split(pairSeparator)) {
			int at = pair.indexOf(valueSeparator);
			// at > 0 skips pairs that have no separator or an empty key.
			if (at > 0 && pair.substring(0, at).trim().equals(key)) {
				String value = pair.substring(at + 1).trim();
				if (decode) {
					try {
						// A value that fails to decode is returned as found.
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					}
				}
				return value;
			}
		}
		return "";
	}

	public String getAppSnsId() {
		return appSnsId;
	}

	public void setAppSnsId(String appSnsId) {
		this.appSnsId = appSnsId == null ? "" : appSnsId;
	}

	public String getAppStartTime() {
		return appStartTime;
	}

	public void setAppStartTime(String appStartTime) {
		this.appStartTime = appStartTime == null ? "" : appStartTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status == null ? "" : status;
	}

	public String getConfirmStatus() {
		return confirmStatus;
	}

	public void setConfirmStatus(String confirmStatus) {
		this.confirmStatus = confirmStatus == null ? "" : confirmStatus;
	}

	public String getRecoverySnsId() {
		return recoverySnsId;
	}

	public void setRecoverySnsId(String recoverySnsId) {
		this.recoverySnsId = recoverySnsId == null ? "" : recoverySnsId;
	}
}
