package com.renralia.joshige.makai.webapi;

import android.app.Activity;

import com.renralia.joshige.makai.webviewif.ControlUrl;

import org.json.JSONObject;

/**
 * One command from the page: appcall://Name/Action?callback=fn&amp;param={json}. The answer goes to
 * the page's JavaScript function callbackId through the screen's ControlUrl.
 */
public abstract class WebServiceController {

    protected final Activity activity;
    protected final String action;
    protected final String callbackId;
    protected final JSONObject param;

    public WebServiceController(Activity activity, String action, String callbackId, JSONObject param) {
        this.activity = activity;
        this.action = action;
        this.callbackId = callbackId;
        this.param = param;
    }

    public abstract void run();

    /**
     * コールバックにデータを返す
     */
    protected void callback(JSONObject data) {
        if (callbackId != null && activity instanceof ControlUrl) {
            ((ControlUrl) activity).callNativeApi(callbackId, data);
        }
    }
}
