/*
 * Maps product IDs to their billing detail JSON and reads price fields by ID.
 */
package com.renralia.joshige.makai.util;

import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ItemInfo extends Hashtable<String, JSONObject>{

	public ItemInfo() {
		
	}
	
	public int getItemPrice(String id) throws Exception {
		int returnData = 0;
		
		for(Enumeration<String> e = keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			if(key.equals(id)) {
				// Micros are converted by integer division, e.g. "1200000000" gives 1200 and
				// fractions are dropped. An unknown ID returns 0, while a missing field throws
				// from getString.
				String itemPrice =  get(key).getString("price_amount_micros");
				// マイクロ単位から通貨単位へ変換
				returnData=(int)(Long.parseLong(itemPrice)/1000000);
				break;
			}
		}
		
		return returnData;
	}
	
	/**
	 * An unknown ID returns an empty string.
	 */
	public String getPriceCurrencyCode(String id) throws Exception {
		String returnData = "";
		for(Enumeration<String> e = keys(); e.hasMoreElements();) {
			String key = e.nextElement();
			if(key.equals(id)) {
				returnData = get(key).getString("price_currency_code");
				break;
			}
		}
		
		return returnData;
	}
}
