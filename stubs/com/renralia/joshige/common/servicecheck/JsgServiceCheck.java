// Stand-in for the maker's service-status client: there is no maintenance notice to show, so every
// check reports the service as up.
package com.renralia.joshige.common.servicecheck;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

public class JsgServiceCheck {

    public interface CompleteCheckInterface {
        void onCompleteCheck();
    }

    public void initJsgServiceCheck(String appId, Drawable icon, boolean debug) {
    }

    /** The next check is to ask the server even if one ran lately; every check here is the same. */
    public void onceForceCheck() {
    }

    /** Closes the maintenance dialog; this stand-in never shows one. */
    public void dismissDialog() {
    }

    /** Reports "service up" on the main looper, after the caller's current work, as the real check answers later. */
    public void serviceCheck(Activity activity, String ua, String snsId, final CompleteCheckInterface callback) {
        new Handler(Looper.getMainLooper()).post(callback::onCompleteCheck);
    }
}
