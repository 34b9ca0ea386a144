// Stand-in for Google's AdWords remarketing reporter (an ad service): records each hit
// (AdWordsRemarketingReporter.calls) and logs it.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdWordsRemarketingReporter {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
        String call = conversionId + " " + customParameters;
        calls.add(call);
        Log.d("AdWordsRemarketing", call);
    }
}
