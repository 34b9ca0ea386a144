/*
 * Handles the Status action of the Agreement command: it saves the version parameter as the agreed
 * terms version, then starts the app from the agreement screen.
 */
package com.renralia.joshige.makai.webapi;

import android.app.Activity;

import com.renralia.joshige.makai.AgreementWebviewActivity;
import com.renralia.joshige.makai.util.Preference;

import org.json.JSONObject;

/**
 * Agreement/Status: 規約ページで同意された規約バージョン(param "version")を保存し、アプリを開始する
 */
public class AgreementStatusController extends WebServiceController {

    public AgreementStatusController(Activity activity, String action, String callbackId, JSONObject param) {
        super(activity, action, callbackId, param);
    }

    @Override
    public void run() {
        if ("Status".equals(action)) {
            // optInt gives 0 when version is missing or not numeric, so "0" is saved then.
            Preference.saveAgreementVersionCode(String.valueOf(param.optInt("version")));
            AgreementWebviewActivity.getInstance().executeStartAppTop();
        }
    }
}
