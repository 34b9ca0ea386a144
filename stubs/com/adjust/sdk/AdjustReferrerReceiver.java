// Stand-in for the Adjust ad-attribution SDK's install-referrer receiver: records the referrer in Adjust.calls.
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Adjust.record("referrer " + intent.getStringExtra("referrer"));
    }
}
