/*
 * Checks JsgChargeHelper's return codes for charge URLs and the charge state it keeps through
 * ChargeFlowTest.state(). It also checks how IabPurchase parses purchase JSON, and that IabHelper
 * setup fails when no billing service is bound.
 */
package com.renralia.joshige.makai.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.ChargeFlowTest;
import com.renralia.joshige.makai.TestSupport;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6 rules: the charge URL grammar, purchase parsing, billing that is not there. */
@RunWith(RobolectricTestRunner.class)
public class ChargeRulesTest {

    @Test
    public void handlingJsgUrlGoesOnRestartsOrErrs() {
        JsgChargeHelper page = ChargeFlowTest.state();
        String request = ChargeFlowTest.request("makai.item.1", "c1");
        // A new charge request answers 1, and its fields are kept in state that a fresh read sees.
        assertEquals(1, page.handlingJsgUrl(request));
        JsgChargeHelper kept = ChargeFlowTest.state();
        assertEquals(1, kept.getAction());
        assertEquals("makai.item.1", kept.getProductId());
        assertEquals("c1", kept.getChargeInfoId());
        assertEquals("http://localhost:18080/joshige/charge/callback", kept.getCallBackUrl());
        assertEquals(ChargeFlowTest.SITE_DONE, kept.getSiteCallBackUrl());
        assertEquals(request, kept.loadRequestUrl());
        // The same request again, while one is kept, answers 3.
        assertEquals(3, page.handlingJsgUrl(request));

        // A result with status 0 answers 1 and stores its action 4.
        assertEquals(1, page.handlingJsgUrl("http://joshige/chargeResult?status=0&action=4"));
        assertEquals(4, ChargeFlowTest.state().getAction());
        // A non-zero status answers 2.
        assertEquals(2, page.handlingJsgUrl("http://joshige/chargeResult?status=1"));

        // This chargeRequest and an unknown path both answer 0 and leave the kept action at 4.
        assertEquals(0, page.handlingJsgUrl("http://joshige/chargeRequest?send_data=bm90IGpzb24="));
        assertEquals(0, page.handlingJsgUrl("http://joshige/other"));
        assertEquals(4, ChargeFlowTest.state().getAction());
    }

    @Test
    public void purchaseDataIsParsed() throws Exception {
        IabPurchase p = new IabPurchase("inapp", "{\"productId\":\"makai.item.2\",\"purchaseToken\":\"t\"}", "s");
        assertEquals("makai.item.2", p.getItemId());
        assertEquals("t", p.getToken());
        assertEquals("s", p.getSignatureData());
        try {
            // Empty purchase data must throw JSONException; reaching the next line fails the test.
            new IabPurchase("inapp", "", "s");
            throw new AssertionError("parsed an empty purchase");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void billingWithoutServiceFailsSetup() {
        // A one-slot array lets the lambda hand the asynchronous result back to the test.
        IabResult[] result = new IabResult[1];
        new IabHelper(App.getInstance()).startSetup(r -> result[0] = r);
        TestSupport.waitFor(() -> result[0] != null);
        assertTrue(result[0].isFailure());
    }
}
