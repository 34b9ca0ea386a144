/*
 * Checks the ad and analytics reports the app makes, by reading the static `calls` string lists
 * that Adjust, Tapjoy, AdWordsRemarketingReporter, Crashlytics and Answers record here. Each test
 * starts from reset, emptied lists, a saved SNS id and callback URL, and a current activity set on
 * App. The tests then drive the app through a restart, game screens, LogoService, purchases
 * through AdvHelper, WebViewClient callbacks, a referrer broadcast and notification logs.
 * Assertions compare the exact strings recorded, so any change to a report's format or to when it
 * is sent fails here. One test swaps App's instance for one with a changed resource and puts the
 * real one back in a finally block.
 */
package com.renralia.joshige.makai.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.TestSupport;
import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.service.LogoService;
import com.renralia.joshige.makai.util.AnswersLog;
import com.renralia.joshige.makai.util.ItemInfo;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;
import com.tapjoy.Tapjoy;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 8: the ad and analytics reports, as the app makes them, reaching the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdReportsTest {

    private static final String SNS = "1000001";
    /**
     * The user part every Adjust event carries, built from SNS, e.g. "platform_id=1,
     * contents_id=1, sns_id=1000001".
     */
    private static final String USER = "platform_id=1, contents_id=1, sns_id=" + SNS;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The lists are static, so calls made in an earlier test would remain without this.
        for (List<String> calls : List.of(Adjust.calls, Tapjoy.calls, AdWordsRemarketingReporter.calls,
                Crashlytics.calls, Answers.calls)) {
            calls.clear();
        }
        JsgCommonHelper start = new JsgCommonHelper(App.getInstance());
        start.setAppSnsId(SNS);
        // The saved start data gives the app SNS as its user id for the reports below.
        Preference.saveAppStartData(start);
        Preference.saveCallbackUrl(App.getEnvironmentHelper().getSiteUrl() + "/top");
        App.setActivity(Robolectric.buildActivity(Activity.class).create().get()); // the current screen
    }

    /**
     * Counts the entries that start with the prefix, so the number of events of one kind can be
     * checked whatever their details.
     */
    private static long count(List<String> calls, String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    @Test
    public void reportsReachTheStandInsAsTheAppMakesThem() throws Exception {
        // Running onCreate again on the same App reads the kept SNS id, as a later start would.
        App.getInstance().onCreate(); // the next start: the kept SNS id is the crash reporter's user
        assertTrue(Crashlytics.calls.contains("setUserIdentifier " + SNS));

        // The first game screen tracks the install and links the SNS id (accd); a later screen does not.
        WebviewActivity game = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        // A second game screen adds no install event, so the count stays 1, and the first screen
        // has already set a non-empty accd.
        Robolectric.buildActivity(WebviewActivity.class).setup();
        assertEquals(1, count(Adjust.calls, "trackEvent install "));
        String accd = VLinkHelper.getVLinkAccd();
        assertNotEquals("", accd);

        // The unique IDs are made once and ride on every Adjust event as VID1,,VID3.
        VLinkHelper.accessGetUniqueID();
        String vid1 = VLinkHelper.getVID1();
        String vid3 = VLinkHelper.getVID3();
        // A second call keeps VID1 as it was, so the IDs are made once.
        VLinkHelper.accessGetUniqueID();
        assertEquals(vid1, VLinkHelper.getVID1());
        assertNotEquals("", vid3);

        AtomicBoolean started = new AtomicBoolean();
        // LogoService answers on the main looper; waitFor idles it until the callback has run.
        new LogoService().execute(v -> started.set(true));
        TestSupport.waitFor(started::get);
        assertTrue(AdWordsRemarketingReporter.calls.contains("1000000000 {screen_name=starting}"));
        // The appstart event joins VID1 and VID3 with ",," and then the user part, e.g.
        // "{VID=<vid1>,,<vid3>, platform_id=1, contents_id=1, sns_id=1000001, token=appstart}".
        assertTrue(Adjust.calls.contains("trackEvent appstart {VID=" + vid1 + ",," + vid3 + ", " + USER
                + ", token=appstart}"));

        ItemInfo info = new ItemInfo();
        // The price is given in micros: 3000000 becomes 3.0 USD for both Tapjoy and Adjust's
        // revenue.
        info.put("makai.item.2", new JSONObject().put("price_amount_micros", "3000000").put("price_currency_code", "USD"));
        new AdvHelper("makai.item.2", info).registerPurchase();
        assertTrue(Tapjoy.calls.contains("trackPurchase makai.item.2 USD 3.0"));
        assertEquals(1, count(Adjust.calls, "trackEvent purchase revenue=3.0 USD {VID="));
        assertTrue(AdWordsRemarketingReporter.calls.contains("1000000000 {screen_name=purchase}"));

        // Page starts: the user-info input and tutorial-clear pages are reported, others are not.
        WebView view = game.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String site = App.getEnvironmentHelper().getSiteUrl();
        // Earlier remarketing entries are cleared, so the list holds only what the three page
        // starts report, in order.
        AdWordsRemarketingReporter.calls.clear();
        // The news page reports nothing, user/input reports "username" and tutorial/clear reports
        // "characterselect"; Crashlytics logs each page start at level 4.
        client.onPageStarted(view, site + "/mypage/news?id=1", null);
        client.onPageStarted(view, site + "/user/input?step=1", null);
        client.onPageStarted(view, site + "/tutorial/clear", null);
        assertEquals(List.of("1000000000 {screen_name=username}", "1000000000 {screen_name=characterselect}"),
                AdWordsRemarketingReporter.calls);
        assertTrue(Crashlytics.calls.contains("log 4 onPageStarted " + site + "/tutorial/clear"));

        // The error is logged to Crashlytics at level 6 as three entries: the code (ERROR_BAD_URL
        // is -12), the description and the failing URL.
        client.onReceivedError(view, WebViewClient.ERROR_BAD_URL, "bad url", site + "/x");
        assertTrue(Crashlytics.calls.containsAll(List.of("log 6 errorCode -12", "log 6 errorInfo bad url",
                "log 6 failingUrl " + site + "/x")));

        // The install referrer broadcast reaches Adjust's receiver through the manifest's InstallReceiver.
        App.getInstance().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=ad"));
        // The broadcast reaches its receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Adjust.calls.contains("referrer utm_source=ad"));

        // Answers records exactly these two events, with the arguments under the keys shown and in
        // call order.
        AnswersLog.logLocalNotification("daily", "come back", "app");
        AnswersLog.logPushNotification("news", "server");
        assertEquals(List.of("LocalNotification {type=daily, message=come back, from=app}",
                "PushNotification {message=news, from=server}"), Answers.calls);

        // Deleting the link data empties accd but leaves the unique IDs, so VID1 is unchanged.
        VLinkHelper.deleteVLinkData();
        assertEquals("", VLinkHelper.getVLinkAccd());
        assertEquals(vid1, VLinkHelper.getVID1());
    }

    /** Revenue needs a price and a currency; an Adjust failure still lets remarketing run. */
    @Test
    public void purchaseWithoutPriceOrItemInfo() {
        // With no price for the item, Tapjoy is told JPY 0.0 and the Adjust purchase event has no
        // revenue part.
        new AdvHelper("unknown.item", new ItemInfo()).registerPurchase();
        assertTrue(Tapjoy.calls.contains("trackPurchase unknown.item JPY 0.0"));
        assertEquals(1, count(Adjust.calls, "trackEvent purchase {VID="));

        Adjust.calls.clear();
        AdWordsRemarketingReporter.calls.clear();
        new AdvHelper("makai.item.1", null).registerPurchase(); // AdvInfo throws for Tapjoy and Adjust
        // With null item info, neither Adjust event is sent, yet remarketing still reports the
        // purchase exactly once.
        assertEquals(0, count(Adjust.calls, "trackEvent"));
        assertEquals(List.of("1000000000 {screen_name=purchase}"), AdWordsRemarketingReporter.calls);
    }

    /** advertisement_flag "1": only Tapjoy hears of a purchase (App reads the flag through its resources). */
    @Test
    public void flagOneSkipsAdjustAndRemarketing() throws Exception {
        App app = App.getInstance();
        Resources res = app.getResources();
        // Answers "1" for advertisement_flag only; every other string comes from the real
        // resources.
        Resources flagOne = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.advertisement_flag ? "1" : super.getString(id);
            }
        };
        // The base context is the real app, so everything but getResources goes through it.
        new App() { // becomes App.getInstance()
            {
                attachBaseContext(app);
            }

            @Override
            public Resources getResources() {
                return flagOne;
            }
        };
        try {
            assertEquals("1", App.getInstance().getString(R.string.advertisement_flag));
            new AdvHelper("makai.item.1", new ItemInfo()).registerPurchase();
        } finally {
            // The real App is put back by reflection even when the purchase throws, so later tests
            // do not see the flag "1".
            Field instance = App.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, app);
        }
        // makai.item.1 with empty item info is reported at JPY 120.0, while unknown.item above got
        // JPY 0.0.
        assertEquals(List.of("trackPurchase makai.item.1 JPY 120.0"), Tapjoy.calls);
        assertFalse(Adjust.calls.stream().anyMatch(c -> c.startsWith("trackEvent")));
        assertTrue(AdWordsRemarketingReporter.calls.isEmpty());
    }
}
