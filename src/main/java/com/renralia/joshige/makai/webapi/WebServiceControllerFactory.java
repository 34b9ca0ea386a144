/*
 * Turns a parsed command URI into a controller. The two public methods accept only the appcall or
 * the nativeapp scheme and return null for any other. create reads the rest of the URI: the host
 * picks the controller class, the first path segment is the action, and the callback and param
 * query values give the callback id and the JSON parameters. An unknown host gives null.
 */
package com.renralia.joshige.makai.webapi;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes the controller for a page command: appcall://Name/Action?callback=fn&amp;param={json} from
 * connectWebService.accessWebService, or the same with the scheme nativeapp as a page URL.
 */
public class WebServiceControllerFactory {

    private Uri uri;

    public WebServiceControllerFactory(Uri uri) {
        this.uri = uri;
    }

    public WebServiceController createFromAppCall(WebView webView) throws JSONException {
        return "appcall".equals(uri.getScheme()) ? create(webView) : null;
    }

    public WebServiceController createFromNativeApp(WebView webView) throws JSONException {
        return "nativeapp".equals(uri.getScheme()) ? create(webView) : null;
    }

    private WebServiceController create(WebView webView) throws JSONException {
        // The WebView's context is cast to Activity, so the view must be built with an activity
        // context.
        Activity activity = (Activity) webView.getContext();
        String action = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        String callbackId = uri.getQueryParameter("callback");
        String json = uri.getQueryParameter("param");
        // A missing param parses as {}, and malformed JSON throws JSONException to the caller.
        JSONObject param = new JSONObject(json == null ? "{}" : json);

        // String.valueOf turns a null host into "null", which matches no case, so the switch never
        // receives null.
        switch (String.valueOf(uri.getHost())) {
            case "Agreement":
                return new AgreementStatusController(activity, action, callbackId, param);
            case "Movie":
                return new MoviePlayService(activity, action, callbackId, param);
            case "Footer":
                return new FooterController(activity, action, callbackId, param);
            case "Resource":
                return new ResourceDownloadController(activity, action, callbackId, param);
            case "Sound":
                return new SoundController(activity, action, callbackId, param);
            default:
                return null;
        }
    }
}
