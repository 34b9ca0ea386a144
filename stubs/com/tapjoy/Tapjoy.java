// Stand-in for the Tapjoy ad SDK: records what the app hands it (Tapjoy.calls) and logs it.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tapjoy {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static void record(String call) {
        calls.add(call);
        Log.d("Tapjoy", call);
    }

    /**
     * The listener is never called here, unlike Tapjoy's, which is told of connect success or
     * failure.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, Object listener) {
        record("connect " + sdkKey + " " + connectFlags);
    }

    public static void setDebugEnabled(boolean enabled) {
        record("setDebugEnabled " + enabled);
    }

    public static void trackPurchase(String productId, String currencyCode, double price, String campaignId) {
        record("trackPurchase " + productId + " " + currencyCode + " " + price);
    }
}
