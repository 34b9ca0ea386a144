// Stand-in for the Play Store's billing service (the binder behind
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending). It answers unpaid:
// product details come from the app's product resources (product_quantity, product_id_N, product_price_N, in
// JPY), the buy intent opens StandInPurchaseActivity (the user cancels), and nothing is owned. Only a test's
// own call to own() makes a purchase go through. Under Robolectric the host registers it for the bind intent:
// shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(StandInBillingService.bindIntent(),
//         StandInBillingService.COMPONENT, new StandInBillingService(app));
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {

    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", StandInBillingService.class.getName());

    private final Context context;
    /** sku -> {purchase data, signature} of the owned items. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** The intent the app binds the billing service with. */
    public static Intent bindIntent() {
        return new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
    }

    /** For a test only: the sku is now owned with this purchase data (JSON with productId, purchaseToken). */
    public synchronized void own(String sku, String purchaseData, String signature) {
        owned.put(sku, new String[] {purchaseData, signature});
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        int quantity = res.getInteger(res.getIdentifier("product_quantity", "integer", pkg));
        for (int i = 1; i <= quantity; i++) {
            String sku = res.getString(res.getIdentifier("product_id_" + i, "string", pkg));
            int price = res.getInteger(res.getIdentifier("product_price_" + i, "integer", pkg));
            if (wanted != null && wanted.contains(sku)) {
                try {
                    details.add(new JSONObject().put("productId", sku).put("type", "inapp")
                            .put("price", "\u00a5" + price).put("price_amount_micros", String.valueOf(price * 1000000L))
                            .put("price_currency_code", "JPY").put("title", sku).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        Log.d("StandInBilling", "getSkuDetails " + details);
        return answer;
    }

    /** The purchase screen's intent; an owned sku answers RESPONSE_CODE 7 (already owned), as Play does. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (owned.containsKey(sku)) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        Intent screen = new Intent(context, StandInPurchaseActivity.class).putExtra("sku", sku);
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        Log.d("StandInBilling", "getBuyIntent " + sku);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** 0 and the item is no longer owned; 8 (not owned) for an unknown token. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (token(e.getValue()[0]).equals(purchaseToken)) {
                owned.remove(e.getKey());
                Log.d("StandInBilling", "consumePurchase " + purchaseToken);
                return 0;
            }
        }
        return 8;
    }

    private static String token(String purchaseData) {
        try {
            return new JSONObject(purchaseData).optString("purchaseToken");
        } catch (JSONException e) {
            return "";
        }
    }
}
