// Stand-in for the Crashlytics crash reporter (a Fabric kit): records the user it is given and the
// log lines (Crashlytics.calls) and logs them.
package com.crashlytics.android;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static Crashlytics instance;

    public final Core core = new Core();

    public Crashlytics() {
        instance = this;
    }

    public static Crashlytics getInstance() {
        return instance;
    }

    private static void record(String call) {
        calls.add(call);
        Log.d("Crashlytics", call);
    }

    public static void log(int priority, String tag, String msg) {
        record("log " + priority + " " + tag + " " + msg);
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }

    public static class Core {

        public void setUserIdentifier(String identifier) {
            record("setUserIdentifier " + identifier);
        }
    }
}
