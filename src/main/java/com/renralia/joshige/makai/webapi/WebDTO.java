package com.renralia.joshige.makai.webapi;

import android.webkit.WebView;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;

import org.json.JSONObject;

/**
 * The answer to one page command: calls the page's JavaScript function callbackId with the data
 * and the URL it answers.
 */
public class WebDTO {

    private String callbackId;
    private JSONObject data;

    public WebDTO(String callbackId, JSONObject data) {
        this.callbackId = callbackId;
        this.data = data == null ? new JSONObject() : data;
    }

    public void sendSuccess(WebView webView, String url) {
        if (webView == null || callbackId == null || callbackId.length() == 0) {
            return;
        }
        webView.loadUrl(App.getInstance().getString(R.string.execute_js_scheme)
                + callbackId + "(" + data.toString() + "," + JSONObject.quote(url) + ");");
    }
}
