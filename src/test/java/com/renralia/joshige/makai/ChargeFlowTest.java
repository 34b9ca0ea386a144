package com.renralia.joshige.makai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.android.vending.billing.StandInBillingService;
import com.android.vending.billing.StandInPurchaseActivity;
import com.tapjoy.Tapjoy;
import com.renralia.joshige.makai.adv.AdvInfo;
import com.renralia.joshige.makai.util.ItemInfo;
import com.renralia.joshige.makai.util.ItemInfoService;
import com.renralia.joshige.makai.util.JsgChargeHelper;
import com.renralia.joshige.makai.util.Preference;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 6: purchases from the game screen against the billing stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChargeFlowTest {

    /**
     * This is the site callback every request carries, and the page a finished flow is expected to
     * load.
     */
    public static final String SITE_DONE = "http://localhost:18080/makai/item/done";
    private static StandInBillingService billing;
    private static WebviewActivity web;
    private static ActivityController<WebviewActivity> screen;
    /** What the game screen's WebView posted: "url body". */
    private static List<String> posts;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantPermissions();
        billing = new StandInBillingService(App.getInstance());
        shadowOf(App.getInstance()).setComponentNameAndServiceForBindServiceForIntent(
                StandInBillingService.bindIntent(), StandInBillingService.COMPONENT, billing);
        // This is saved under the start URL key before setup builds the screen.
        Preference.saveCallbackUrl("http://localhost:18080/makai/top");
        // setup() takes the activity through create, start and resume, so the WebView and its
        // client exist before the proxy is installed.
        screen = Robolectric.buildActivity(WebviewActivity.class).setup();
        web = screen.get();
        posts = new ArrayList<>();
        WebView view = web.findViewById(R.id.webView);
        // WebView forwards its work to the private mProvider. Replacing it with a proxy records
        // each postUrl as "url body" and still calls the real provider for every method.
        Object provider = ReflectionHelpers.getField(view, "mProvider");
        ReflectionHelpers.setField(view, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (p, m, args) -> {
                    if (m.getName().equals("postUrl")) {
                        posts.add(args[0] + " " + new String((byte[]) args[1]));
                    }
                    return m.invoke(provider, args);
                }));
    }

    /** The page's charge request for a product (Base64 JSON, '+' sent as '_'). */
    public static String request(String productId, String chargeInfoId) {
        // The JSON is built by hand, so ids must not contain quotes. Each '+' in the Base64
        // becomes '_' as the page sends it, while '/' and '=' stay.
        String json = "{\"product_id\":\"" + productId + "\",\"u_charge_info_id\":\"" + chargeInfoId
                + "\",\"call_back_url\":\"http://localhost:18080/joshige/charge/callback\","
                + "\"site_call_back_url\":\"" + SITE_DONE + "\"}";
        return "http://joshige/chargeRequest?send_data="
                + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP).replace('+', '_');
    }

    /** The page navigates to url (the game screen's WebViewClient decides). */
    private static boolean navigate(String url) {
        WebView view = web.findViewById(R.id.webView);
        // This returns whether the screen's WebViewClient took over the URL; tests expect true for
        // charge URLs.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Sends the WebView's last post to the server, as a WebView would, and follows its redirect. */
    private static void deliverPost() throws Exception {
        String[] post = posts.get(posts.size() - 1).split(" ", 2);
        HttpURLConnection c = (HttpURLConnection) new URL(post[0]).openConnection();
        // Redirects are not followed, so the test can assert the 302 and pass its Location to the
        // client, as a navigating page would.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(post[1].getBytes());
        assertEquals(302, c.getResponseCode());
        assertTrue(navigate(c.getHeaderField("Location")));
    }

    /** Runs the ChargeActivity the game screen started (request code = action) and hands its result back. */
    private static void runCharge(int requestCode, boolean purchaseScreen) {
        // getNextStartedActivityForResult removes what it returns, so each call sees the next
        // start. The request code stands for the charge action.
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(ChargeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, started.intent).setup().get();
        if (purchaseScreen) {
            TestSupport.waitFor(() -> shadowOf(charge).getLastIntentSenderRequest() != null);
            Intent screen = shadowOf(App.getInstance()).getNextStartedActivity();
            Activity purchase = Robolectric.buildActivity(StandInPurchaseActivity.class, screen).setup().get();
            // The purchase result goes back to ChargeActivity under the request code it asked
            // with, as the system would deliver it.
            charge.onActivityResult(shadowOf(charge).getLastIntentSenderRequest().requestCode,
                    shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        }
        // On both paths ChargeActivity must finish by itself. Its result code then returns to the
        // screen under the original request, with no data intent.
        TestSupport.waitFor(charge::isFinishing);
        shadowOf(web).receiveResult(started.intent, shadowOf(charge).getResultCode(), null);
    }

    /** The purchase as kept. */
    public static JsgChargeHelper state() {
        return new JsgChargeHelper(App.getInstance(), "makai", "0", "0");
    }

    private static String lastLoaded() {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void unpaidPurchaseIsKeptPostedAndClosed() throws Exception {
        // Nothing is owned, so the purchase screen runs and the flow keeps response code 1. The
        // first post carries that code with empty purchase data and signature.
        assertTrue(navigate(request("makai.item.1", "c1")));
        runCharge(1, true);
        assertEquals(1, state().getResponseCode());
        assertEquals("http://localhost:18080/joshige/charge/callback app_id=makai&product_id=makai.item.1"
                + "&u_charge_info_id=c1&response_code=1&item_type=&purchase_data=&signature=", posts.get(0));
        // The server redirects to the site callback, which the screen loads; then the kept request
        // and action are cleared.
        deliverPost();
        assertEquals(SITE_DONE, lastLoaded());
        assertEquals("", state().loadRequestUrl());
        assertEquals(0, state().getAction());
        // The server also logged a charge start with an empty sns_id.
        assertTrue(TestSupport.server().requests.contains("POST /joshige/api/charge_start_history "
                + "app_id=makai&sns_id=&product_id=makai.item.1&u_charge_info_id=c1"));
    }

    @Test
    public void cutOffPurchaseResumesOrEndsInError() {
        state().handlingJsgUrl(request("makai.item.2", "c3")); // kept when the app was killed mid-purchase
        WebView view = web.findViewById(R.id.webView);
        // A page start finds the kept request, sets incompleteSettlementing and asks in a dialog
        // whether to resume.
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://localhost:18080/makai/top", null);
        assertTrue(WebviewActivity.incompleteSettlementing);
        AlertDialog resume = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u8cfc\u5165\u51e6\u7406\u306e\u518d\u958b", shadowOf(resume).getTitle());
        // Accepting the dialog starts the charge again, and the test waits until that start is
        // queued.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
        runCharge(1, false); // nothing owned: the purchase did not go through
        assertEquals("\u51e6\u7406\u304c\u30ad\u30e3\u30f3\u30bb\u30eb\u3055\u308c\u307e\u3057\u305f\u3002",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", state().loadRequestUrl());
        assertFalse(WebviewActivity.incompleteSettlementing);

        // Second half: a kept request followed by chargeResult with status 1 brings up the error
        // dialog. Closing it clears the request, which the test polls for.
        state().saveRequestUrl(request("makai.item.2", "c4"));
        assertTrue(navigate("http://joshige/chargeResult?status=1"));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("\u8ab2\u91d1\u30a8\u30e9\u30fc", shadowOf(error).getTitle());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> state().loadRequestUrl().isEmpty());
    }

    @Test
    public void itemPricesComeFromBillingOrBundledResources() throws Exception {
        // A one-element array lets the lambda store the result, because captured locals must be
        // effectively final.
        ItemInfo[] loaded = new ItemInfo[1];
        new ItemInfoService().load(info -> loaded[0] = info);
        TestSupport.waitFor(() -> loaded[0] != null);
        assertEquals(3, loaded[0].size());
        // makai.item.2 takes its price from the loaded store data. makai.item.3, given an empty
        // ItemInfo, takes its price from bundled resources.
        AdvInfo fromStore = new AdvInfo("makai.item.2", loaded[0]);
        assertEquals(360, fromStore.getPrice());
        assertEquals("JPY", fromStore.getCurrencyCode());
        AdvInfo bundled = new AdvInfo("makai.item.3", new ItemInfo());
        assertEquals(600, bundled.getPrice());
        assertEquals("JPY", bundled.getCurrencyCode());
    }

    /** Rules from here on. */
    @Test
    public void ownedItemIsConfirmedConsumedAndReported() throws Exception {
        billing.own("makai.item.1", "{\"productId\":\"makai.item.1\",\"purchaseToken\":\"t1\"}", "sig");
        Tapjoy.calls.clear();
        navigate(request("makai.item.1", "c2"));
        runCharge(1, false); // owned: recorded as bought, no purchase screen
        // The owned purchase is posted with response code 0, type inapp and URL-encoded purchase
        // data.
        assertTrue(posts.get(0).contains("response_code=0&item_type=inapp&purchase_data=%7B"));
        deliverPost(); // server: action 3 -> confirmed -> action 4 (consume)
        TestSupport.waitFor(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
        // The consume runs as request code 4. Afterwards the site callback is loaded, action is
        // back to 0 and nothing is owned.
        runCharge(4, false);
        assertEquals(SITE_DONE, lastLoaded());
        assertEquals(0, state().getAction());
        assertTrue(billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // The purchase is tracked with its price in JPY, and the test waits for that tracking
        // call.
        TestSupport.waitFor(() -> Tapjoy.calls.contains("trackPurchase makai.item.1 JPY 120.0"));
    }

    /** A purchase kept at this point of the flow. */
    private static void keep(int action, int responseCode, String purchaseData, String signature) {
        // The state is saved in two steps: request, action and response code through
        // saveResponseData, then purchase data and signature through saveData.
        JsgChargeHelper s = state();
        s.handlingJsgUrl(request("makai.item.1", "c9"));
        s.setAction(action);
        s.setResponseCode(responseCode);
        s.saveResponseData();
        s.setPurchaseDate(purchaseData);
        s.setSignatureData(signature);
        s.saveData();
    }

    @Test
    public void emptySignatureIsRetriedFiveTimes() {
        // An empty signature at action 2 makes each result under code 1 start code 2 again. This
        // happens five times; the sixth result stops and loads the site callback.
        keep(2, 0, "{}", "");
        for (int i = 0; i < 5; i++) {
            web.onActivityResult(1, Activity.RESULT_OK, null);
            assertEquals(2, shadowOf(web).getNextStartedActivityForResult().requestCode);
        }
        web.onActivityResult(1, Activity.RESULT_OK, null);
        assertNull(shadowOf(web).getNextStartedActivityForResult());
        assertEquals(SITE_DONE, lastLoaded());
    }

    @Test
    public void refusedConfirmationIsPostedAgainThreeTimes() throws Exception {
        keep(2, 0, "{\"productId\":\"makai.item.2\"}", "sig"); // not the product asked for: refused
        // Action 3 posts the confirmation. Each refused post is delivered in turn, and after the
        // third the request is cleared.
        navigate("http://joshige/chargeResult?status=0&action=3");
        for (int i = 1; i <= 3; i++) {
            int n = i;
            TestSupport.waitFor(() -> posts.size() == n);
            deliverPost();
        }
        TestSupport.waitFor(() -> state().loadRequestUrl().isEmpty());
        assertEquals(3, posts.size());
        assertEquals(SITE_DONE, lastLoaded());
        // The server logs four charge_confirm requests against three recorded WebView posts.
        assertEquals(4, TestSupport.server().requests.stream().filter(r -> r.contains("charge_confirm")).count());
    }

    @Test
    public void doneAfterResumeTellsItemBoughtAndNoActionDoesNothing() {
        // The state is kept at action 5 with the flag set, as after a resumed purchase. A result
        // under code 4 shows the completion dialog and clears the flag.
        keep(5, 0, "{}", "sig");
        WebviewActivity.incompleteSettlementing = true;
        web.onActivityResult(4, Activity.RESULT_OK, null);
        assertEquals("\u8cfc\u5165\u5b8c\u4e86", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(WebviewActivity.incompleteSettlementing);
        web.onActivityResult(4, Activity.RESULT_OK, null); // action is 0 now
        assertNull(shadowOf(web).getNextStartedActivityForResult());
    }

    @Test
    public void hungBillingSetupIsCancelledReportedAndToldOnResume() throws Exception {
        navigate(request("makai.item.3", "c5"));
        IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        // Only create() runs here, so onResume is called by hand to bind the service.
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, started.intent).create().get();
        charge.onResume(); // binds; the looper does not run, so the service never answers
        charge.new ChargeTimerTask().run(); // the 10 s watchdog
        assertTrue(charge.isFinishing());
        assertEquals("", state().loadRequestUrl());
        // Pausing and resuming the screen shows an error toast that names the charge info id c5.
        screen.pause().resume();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002(-c5)",
                ShadowToast.getTextOfLatestToast());
        WebView view = web.findViewById(R.id.webView);
        // A later page start sends the server a problem report that mentions bindService.
        shadowOf(view).getWebViewClient().onPageStarted(view, "http://localhost:18080/makai/mypage", null);
        TestSupport.waitFor(() -> TestSupport.server().requests.stream().anyMatch(
                r -> r.startsWith("POST /joshige/api/problem_report") && r.contains("bindService")));
    }
}
