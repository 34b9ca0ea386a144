// Stand-in for the Fabric crash-reporting framework that starts the Crashlytics kit: records the
// kits it was started with (Fabric.calls) and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Fabric {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private final Object[] kits;

    private Fabric(Object[] kits) {
        this.kits = kits;
    }

    public static void with(Fabric fabric) {
        String call = "with " + Arrays.toString(fabric.kits);
        calls.add(call);
        Log.d("Fabric", call);
    }

    public static class Builder {

        private Object[] kits = new Object[0];

        public Builder(Context context) {
        }

        public Builder kits(Object... kits) {
            this.kits = kits;
            return this;
        }

        public Builder logger(SilentLogger logger) {
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
