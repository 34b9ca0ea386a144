/*
 * Contract for driving a web view: load URLs or post them with a byte body, reload, go back, clear
 * it, and call a named native API with JSON parameters.
 */
package com.renralia.joshige.makai.webviewif;

import org.json.JSONObject;

public interface ControlUrl {
    boolean isNotExistWebView();
    void postUrl(String url, byte[] bytes);
    void loadUrl(String url);
    void clearWebView();
    void reload();
    void back();
    void callNativeApi(String api, JSONObject param);
}
