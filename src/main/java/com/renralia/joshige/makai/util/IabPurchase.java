/*
 * Parses the purchase JSON once in the constructor, keeping the raw JSON and signature unchanged
 * and caching productId and purchaseToken for the getters.
 */
package com.renralia.joshige.makai.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play課金の購入1件。購入データ(JSON)と署名をそのまま持ち、商品IDと消費に使う購入トークンを読み出す。
 */
public class IabPurchase {

	private final String purchaseData;
	private final String signatureData;
	private final String itemId;
	private final String token;

	/**
	 * @param type 商品タイプ("inapp")
	 * @param json 購入データ(INAPP_PURCHASE_DATA)
	 * @param signature 署名(INAPP_DATA_SIGNATURE)
	 * @throws JSONException 購入データがJSONでない場合
	 */
	public IabPurchase(String type, String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		purchaseData = json;
		signatureData = signature;
		// optString yields "" when a key is absent, so missing fields do not throw; only invalid
		// JSON does.
		itemId = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	/** 商品ID */
	public String getItemId() {
		return itemId;
	}

	/** 購入データ(JSON) */
	public String getPurchaseData() {
		return purchaseData;
	}

	/** 署名 */
	public String getSignatureData() {
		return signatureData;
	}

	/** 消費に使う購入トークン */
	String getToken() {
		// Package-private because IabHelper.consumeAsync reads it.
		return token;
	}
}
