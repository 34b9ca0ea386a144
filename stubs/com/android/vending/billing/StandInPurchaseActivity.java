// Stand-in for the Play Store's purchase screen (what getBuyIntent's BUY_INTENT opens): the user backs out at
// once, so it answers RESULT_CANCELED with RESPONSE_CODE 1 (user cancelled), as the real screen does then.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInPurchaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        finish();
    }
}
