/*
 * Handles the Set action of the Footer command by copying the params array, in order, into a list
 * of strings and giving it to the game screen; other actions are ignored.
 */
package com.renralia.joshige.makai.webapi;

import android.app.Activity;

import com.renralia.joshige.makai.WebviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Footer/Set: ページが送るフッターパラメータ {"params":["back","top","support","reload",""]}
 * (5つの枠のボタン名、空き枠は"")をゲーム画面に渡す。
 */
public class FooterController extends WebServiceController {

	public FooterController(Activity activity, String action, String callbackId, JSONObject param) {
		super(activity, action, callbackId, param);
	}

	@Override
	public void run() {
		if (!"Set".equals(action)) {
			return;
		}
		JSONArray names = param.optJSONArray("params");
		ArrayList<String> footerParams = new ArrayList<>();
		// When params is missing, the loop is skipped and the screen gets an empty list rather
		// than null.
		for (int i = 0; names != null && i < names.length(); i++) {
			footerParams.add(names.optString(i));
		}
		((WebviewActivity) activity).setFooterParams(footerParams);
	}
}
