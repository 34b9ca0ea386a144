// Stand-in for the maker's VLink device-ID SDK: keeps the device's IDs in SharedPreferences
// instead of asking the maker's ID service.
package com.renralia.vlink.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class VLinkManager {

    private static final String TERMINAL_KEY = "terminal_key";
    private static final String VID_V3 = "vid_v3";
    private static final String API_RESULT = "api_sns_id";
    private static final String ACCD = "accd";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vlink", Context.MODE_PRIVATE);
    }

    /** Makes this device's terminal key (VID1) and VID v3 once; later calls keep them. */
    public static void accessGetUniqueID(Context context, String platformId, String contentsId) {
        if (getTerminalKey(context).isEmpty()) {
            prefs(context).edit().putString(TERMINAL_KEY, UUID.randomUUID().toString())
                    .putString(VID_V3, UUID.randomUUID().toString()).apply();
        }
    }

    /** Links the SNS id to this device: keeps it and an accd made for it (kept while the SNS id stays). */
    public static void accessVLinkAPI(Context context, String platformId, String contentsId, String snsId) {
        if (!snsId.equals(prefs(context).getString(API_RESULT, ""))) {
            prefs(context).edit().putString(API_RESULT, snsId)
                    .putString(ACCD, UUID.randomUUID().toString()).apply();
        }
    }

    public static String getTerminalKey(Context context) {
        return prefs(context).getString(TERMINAL_KEY, "");
    }

    public static String getVIDv3(Context context) {
        return prefs(context).getString(VID_V3, "");
    }

    public static String getVLinkAccd(Context context) {
        return prefs(context).getString(ACCD, "");
    }

    public static void deleteAccessVLinkAPIResult(Context context) {
        prefs(context).edit().remove(API_RESULT).apply();
    }

    public static void deleteVLinkAccd(Context context) {
        prefs(context).edit().remove(ACCD).apply();
    }
}
