// Stand-in for the Answers analytics service of the Crashlytics kit: records each custom event
// (Answers.calls) and logs it.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        calls.add(event.toString());
        Log.d("Answers", event.toString());
    }
}
