/*
 * Keeps one purchase's state in fields mirrored in the jsg_charge preferences. The constructor
 * loads every group, setters change only memory, and each save method writes its own group with
 * commit. handlingJsgUrl reloads the main group first, then either decodes a chargeRequest into
 * new fields or applies a chargeResult action. returnParamList turns the current fields into the
 * form posted to the callback URL.
 */
package com.renralia.joshige.makai.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * ジョシゲ課金: 購入1件の状態(SharedPreferencesに保存)と、ページが送るジョシゲURL
 * (http://joshige/...)の解釈。
 * <p>
 * action: 0 なし、1 購入、2 購入済み(結果をコールバックURLへ送る)、3 サーバーで確認(ChargeService)、
 * 4 消費、5 完了。保存は組ごと: saveData(action、商品ID、課金情報ID、商品タイプ、購入データ、署名、
 * エラーステータス)、saveResponseData(レスポンスコード)、saveSiteResultData(コールバックURL、
 * サイトコールバックURL)、saveRequestUrl(処理中のリクエストURL)。生成時に保存済みの値を読み込む。
 */
public class JsgChargeHelper {

	private static final String PREFS = "jsg_charge";
	/**
	 * Both parsed URL forms are built on this prefix, and checkJsgUrl tests only for it.
	 */
	private static final String JSG_URL = "http://joshige/";
	private static final String CHARGE_REQUEST = JSG_URL + "chargeRequest?send_data=";
	private static final String CHARGE_RESULT = JSG_URL + "chargeResult?";

	private final SharedPreferences prefs;
	private final String appId;

	private int action;
	private String productId;
	private String chargeInfoId;
	private String itemType;
	private String purchaseData;
	private String signatureData;
	private int errorStatus;
	private int responseCode;
	private String callBackUrl;
	private String siteCallBackUrl;

	/**
	 * @param advFlag 広告フラグ(この課金処理では使わない)
	 * @param advType 広告タイプ(この課金処理では使わない)
	 */
	public JsgChargeHelper(Context context, String appId, String advFlag, String advType) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.appId = appId;
		loadData();
		loadResponseData();
		loadSiteResultData();
	}

	public void loadData() {
		// Defaults on first use: action 0 (none), empty strings, and error status 0.
		action = prefs.getInt("action", 0);
		productId = prefs.getString("product_id", "");
		chargeInfoId = prefs.getString("u_charge_info_id", "");
		itemType = prefs.getString("item_type", "");
		purchaseData = prefs.getString("purchase_data", "");
		signatureData = prefs.getString("signature", "");
		errorStatus = prefs.getInt("error_status", 0);
	}

	public void saveData() {
		// commit writes synchronously, so a helper created afterwards reads these values.
		prefs.edit().putInt("action", action).putString("product_id", productId)
				.putString("u_charge_info_id", chargeInfoId).putString("item_type", itemType)
				.putString("purchase_data", purchaseData).putString("signature", signatureData)
				.putInt("error_status", errorStatus).commit();
	}

	public void loadResponseData() {
		responseCode = prefs.getInt("response_code", 0);
	}

	public void saveResponseData() {
		prefs.edit().putInt("response_code", responseCode).commit();
	}

	public void loadSiteResultData() {
		callBackUrl = prefs.getString("call_back_url", "");
		siteCallBackUrl = prefs.getString("site_call_back_url", "");
	}

	public void saveSiteResultData() {
		prefs.edit().putString("call_back_url", callBackUrl).putString("site_call_back_url", siteCallBackUrl)
				.commit();
	}

	/** 処理中のリクエストURL(なければ"") */
	public String loadRequestUrl() {
		return prefs.getString("request_url", "");
	}

	public void saveRequestUrl(String url) {
		prefs.edit().putString("request_url", url).commit();
	}

	/** コールバックURLへPOSTするフォーム(application/x-www-form-urlencoded) */
	public String returnParamList() {
		// Every string goes through encode, which maps null to "" and URL-encodes, e.g. a product
		// ID "a b" becomes "a+b"; responseCode is an int and needs no encoding.
		return "app_id=" + encode(appId) + "&product_id=" + encode(productId)
				+ "&u_charge_info_id=" + encode(chargeInfoId) + "&response_code=" + responseCode
				+ "&item_type=" + encode(itemType) + "&purchase_data=" + encode(purchaseData)
				+ "&signature=" + encode(signatureData);
	}

	/** ジョシゲURL(http://joshige/...)かどうか */
	public boolean checkJsgUrl(String url) {
		return url != null && url.startsWith(JSG_URL);
	}

	/**
	 * ジョシゲURLの解釈。
	 * <ul>
	 * <li>chargeRequest?send_data=(Base64のJSON、'+'は'_') 新しいリクエスト: 保存して action 1 → 1。
	 * 保存済みのリクエストURLと同じなら(前回の購入が途中で切れた) → 3</li>
	 * <li>chargeResult?status=0&amp;action=N: action N を保存 → 1。status が 0 以外 → 2</li>
	 * <li>それ以外(解釈できないものを含む) → 0</li>
	 * </ul>
	 */
	public int handlingJsgUrl(String url) {
		// 他の画面(ChargeActivity)が保存した状態の上で進める
		loadData();
		try {
			if (url.startsWith(CHARGE_REQUEST)) {
				// The raw URL is compared before any decoding, so only an identical repeat of the
				// saved request counts as interrupted.
				if (url.equals(loadRequestUrl())) {
					return 3;
				}
				// Underscores are turned back into '+' to restore the Base64, e.g. "ab_c" becomes
				// "ab+c"; bad Base64 or bad JSON throws and ends in 0.
				String sendData = url.substring(CHARGE_REQUEST.length()).replace('_', '+');
				JSONObject request = new JSONObject(new String(Base64.decode(sendData, Base64.DEFAULT), "UTF-8"));
				// product_id, u_charge_info_id and call_back_url are required; a missing one
				// throws before any save, though fields already set in memory keep their new
				// values.
				productId = request.getString("product_id");
				chargeInfoId = request.getString("u_charge_info_id");
				callBackUrl = request.getString("call_back_url");
				siteCallBackUrl = request.optString("site_call_back_url");
				errorStatus = 0;
				action = 1;
				saveData();
				saveSiteResultData();
				// The request URL is saved last, after the data, so a repeat of this URL is seen
				// as interrupted only once the request has been stored.
				saveRequestUrl(url);
				return 1;
			}
			if (url.startsWith(CHARGE_RESULT)) {
				Uri uri = Uri.parse(url);
				// A missing status parameter gives null, which also counts as non-zero and returns
				// 2.
				if (!"0".equals(uri.getQueryParameter("status"))) {
					return 2;
				}
				// Only action changes; a missing or non-numeric action makes parseInt throw, and
				// the method returns 0 without saving.
				action = Integer.parseInt(uri.getQueryParameter("action"));
				saveData();
				return 1;
			}
		} catch (Exception e) {
			// 解釈できないURLは何もしない
		}
		return 0;
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not reached in practice.
			throw new IllegalStateException(e);
		}
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getProductId() {
		return productId;
	}

	public String getChargeInfoId() {
		return chargeInfoId;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getPurchaseDate() {
		return purchaseData;
	}

	public void setPurchaseDate(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public String getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(String signatureData) {
		this.signatureData = signatureData;
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(int errorStatus) {
		this.errorStatus = errorStatus;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getCallBackUrl() {
		return callBackUrl;
	}

	public String getSiteCallBackUrl() {
		return siteCallBackUrl;
	}
}
