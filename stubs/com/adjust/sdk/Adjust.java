// Stand-in for the Adjust ad-attribution SDK: records what the app hands it (Adjust.calls) and logs it.
package com.adjust.sdk;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {

    /** Everything the app (and AdjustReferrerReceiver) handed to Adjust, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    static void record(String call) {
        calls.add(call);
        Log.d("Adjust", call);
    }

    public static void onCreate(AdjustConfig config) {
        record("onCreate " + config);
    }

    public static void onResume() {
        record("onResume");
    }

    public static void onPause() {
        record("onPause");
    }

    public static void trackEvent(AdjustEvent event) {
        record("trackEvent " + event);
    }
}
