/*
 * Keeps the app's saved state as strings in one private SharedPreferences file, read and written
 * through two helpers. Reads give "" for a missing key and writes turn null into "", so callers
 * test for "" rather than null. Flags such as first login and install hold "1" once they are set.
 * Session values go to and from a JsgCommonHelper in a group of two keys, and recovery values in a
 * group of three.
 */
package com.renralia.joshige.makai.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.renralia.joshige.makai.App;

/**
 * アプリの保存データ(SharedPreferences)
 */
public class Preference {

	private static final String NAME = "makai_preference";

	private static final String FIRST_LOGIN = "first_login";
	private static final String AGREEMENT_VERSION = "agreement_version";
	private static final String INSTALL = "install";
	private static final String COOKIE = "cookie";
	private static final String POPUP_IDS = "popup_ids";
	private static final String POPUP_READ_DATE = "popup_read_date";
	private static final String START_URL = "start_url";
	private static final String APP_SNS_ID = "app_sns_id";
	private static final String APP_START_TIME = "app_start_time";
	private static final String STATUS = "status";
	private static final String CONFIRM_STATUS = "confirm_status";
	private static final String RECOVERY_SNS_ID = "recovery_sns_id";

	/**
	 * The file is looked up through the App singleton on every call, so App must exist before any
	 * method here runs.
	 */
	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static String get(String key) {
		return prefs().getString(key, "");
	}

	private static void put(String key, String value) {
		// apply() updates the in-memory copy at once and writes to disk later, so the next get
		// already sees the value.
		prefs().edit().putString(key, value == null ? "" : value).apply();
	}

	/**
	 * 初回ログインかどうか。初回(記録がない)ならtrueを返し、記録を残す。
	 */
	public static boolean checkFirstLogin() {
		// The first call finds no record, stores "1" and returns true. Later calls read "1" and
		// return false.
		boolean first = get(FIRST_LOGIN).equals("");
		if (first) {
			put(FIRST_LOGIN, "1");
		}
		return first;
	}

	/** 同意済み規約バージョン(未同意は"") */
	public static String getAgreementVersionCode() {
		return get(AGREEMENT_VERSION);
	}

	public static void saveAgreementVersionCode(String version) {
		put(AGREEMENT_VERSION, version);
	}

	/** インストール記録(未記録は"") */
	public static String getInstall() {
		return get(INSTALL);
	}

	public static void saveInstall() {
		put(INSTALL, "1");
	}

	/** 保存済みcookie("; "区切り) */
	public static String getLoadCookie() {
		return get(COOKIE);
	}

	/** urlのcookieを保存する */
	public static void saveWebviewCookie(String url) {
		// getCookie gives the cookie header for url, such as "a=1; b=2", or null when there is
		// none, which put then stores as "".
		put(COOKIE, CookieManager.getInstance().getCookie(url));
	}

	/** 未読ポップアップID(","区切り) */
	public static String getPopupIds() {
		return get(POPUP_IDS);
	}

	public static void savePopupIds(String popupIds) {
		put(POPUP_IDS, popupIds);
	}

	/** ポップアップ既読日時(ミリ秒、未読は"") */
	public static String getPopupReadDate() {
		return get(POPUP_READ_DATE);
	}

	public static void savePopupReadDate(String readDate) {
		put(POPUP_READ_DATE, readDate);
	}

	/** 保存済みのアプリSNS ID */
	public static String getSavedAppSnsId() {
		return get(APP_SNS_ID);
	}

	/** ゲーム開始URL */
	public static String getStartUrl() {
		return get(START_URL);
	}

	/** 引継ぎのコールバックURLを開始URLとして保存する */
	public static void saveCallbackUrl(String url) {
		put(START_URL, url);
	}

	/**
	 * This reads the same two keys that saveAppStartData writes; missing values reach the helper
	 * as "".
	 */
	public static void loadAppStartData(JsgCommonHelper helper) {
		helper.setAppSnsId(get(APP_SNS_ID));
		helper.setAppStartTime(get(APP_START_TIME));
	}

	public static void saveAppStartData(JsgCommonHelper helper) {
		put(APP_SNS_ID, helper.getAppSnsId());
		put(APP_START_TIME, helper.getAppStartTime());
	}

	public static void loadRecoveryData(JsgCommonHelper helper) {
		// Status, confirm status and recovery SNS ID come from the keys saveRecoveryData fills,
		// each one "" if never saved.
		helper.setStatus(get(STATUS));
		helper.setConfirmStatus(get(CONFIRM_STATUS));
		helper.setRecoverySnsId(get(RECOVERY_SNS_ID));
	}

	public static void saveRecoveryData(JsgCommonHelper helper) {
		put(STATUS, helper.getStatus());
		put(CONFIRM_STATUS, helper.getConfirmStatus());
		put(RECOVERY_SNS_ID, helper.getRecoverySnsId());
	}
}
