/*
 * Drives WebviewActivity and PopupbannerActivity through Robolectric shadows, feeding the
 * activity's WebViewClient and JavaScript interfaces the URLs and appcall commands a page would
 * produce. Assertions read loaded URLs, view visibility, dialogs, started intents, toasts,
 * cookies, Preference values and the requests recorded by TestSupport's local server. setUp resets
 * shared state, grants permissions, puts "tk" → "100" in the server's users and saves sns id "100"
 * and a callback URL, so create() has a start URL. create() fills the game, web and client fields
 * that the other helpers read, so it must run first, and a second call replaces them. Tests set
 * static flags on BaseActivity and WebviewActivity directly to pick a mode before creating a
 * screen.
 */
package com.renralia.joshige.makai;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.net.Uri.encode;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.renralia.joshige.makai.TestSupport.runFor;
import static com.renralia.joshige.makai.TestSupport.server;
import static com.renralia.joshige.makai.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import com.renralia.joshige.makai.footer.FooterType;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.Preference;
import com.renralia.vlink.sdk.VLinkManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the game screen, driven through its WebViewClient with the URLs a page produces, and the popup banners. */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    /**
     * Both bases point at localhost port 18080; TOP is the saved callback URL with app_id
     * appended, and RESPONSE is the transfer result prefix that tests complete with their own
     * query.
     */
    static final String SITE = "http://localhost:18080/makai", J = "http://localhost:18080/joshige";
    static final String TOP = SITE + "/top?app_id=makai", RESPONSE = J + "/transfer/start_response?";

    /**
     * Set by create() and openBanners(); every helper works on the most recently created screen.
     */
    private WebviewActivity game;
    private WebView web;
    private WebViewClient client;
    private PopupbannerActivity banners;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantPermissions();
        server().users.put("tk", "100");
        JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
        helper.setAppSnsId("100");
        // Keeps sns id "100" as start data; the check_session assertions later expect sns_id=100
        // from here.
        Preference.saveAppStartData(helper);
        // The start page; create() loads it with ?app_id=makai appended, which gives TOP.
        Preference.saveCallbackUrl(SITE + "/top");
    }

    private ActivityController<WebviewActivity> create() {
        // Only create() runs, so resume-time work such as the session check and banner fetch waits
        // until a test calls start().resume() itself.
        ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class).create();
        game = controller.get();
        web = game.findViewById(R.id.webView);
        // Taken from the shadow so tests can call the client's callbacks directly, as if the
        // WebView had produced them.
        client = shadowOf(web).getWebViewClient();
        return controller;
    }

    private String last() {
        // Can be null; the support-button test expects exactly that when nothing was loaded.
        return shadowOf(web).getLastLoadedUrl();
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    private int vis(int id) {
        return view(id).getVisibility();
    }

    private void page(String url) {
        // Calls started and then finished, as a real load would, so code reacting to the finished
        // page (footer type, button states) sees a complete load.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Clicks a button of the latest dialog; its listener runs on the main looper. */
    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        // Listeners posted by the click run only when the looper advances, so 10 ms are let pass
        // before the caller checks the effect.
        runFor(10);
    }

    private static Intent started() {
        // getNextStartedActivity removes the intent from the queue, so each call returns the
        // following started activity, or null when none is left.
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private Intent link(String url) {
        // Requires the client to take over the URL before reading the intent, so a link left to
        // the WebView fails here instead of returning an unrelated earlier intent.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        return started();
    }

    private void command(String url) {
        ((WebviewActivity.connectWebService) shadowOf(web).getJavascriptInterface("connectWebService")).accessWebService(url);
    }

    private void footer(String... names) {
        command("appcall://Footer/Set?param=" + encode("{\"params\":[\"" + String.join("\",\"", names) + "\"]}"));
    }

    @Test
    public void loadsTopPageWithKeptCookiesAndResumeChecksSessionThenOpensBanners() {
        // Set a cookie, save it through Preference, then wipe the store: the cookie seen after
        // create() can then only come from the saved copy.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(SITE, "kept=1");
        Preference.saveWebviewCookie(SITE);
        cookies.removeAllCookie();
        // Registers popup id "7" so the resume-time check has a banner to open.
        server().popups.put("7", 1L);
        ActivityController<WebviewActivity> controller = create();
        assertEquals(TOP, last());
        assertEquals("kept=1", cookies.getCookie(TOP));

        // Resume starts the session check and popup fetch; waiting for a started activity covers
        // their asynchronous finish.
        controller.start().resume();
        waitFor(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        assertOpens(PopupbannerActivity.class, started());
        assertEquals("7", Preference.getPopupIds());
        assertTrue(server().requests.contains("GET /joshige/api/check_session?app_id=makai&sns_id=100&call_kind=0"));
        // The saved load cookie must carry the session id the server recorded for sns id 100.
        assertTrue(Preference.getLoadCookie().contains("session_id=" + server().sessions.get("100")));
        assertTrue(last().startsWith("javascript:") && last().contains("AppEvent.onEnterForeground();"));
        controller.pause();
        // Pausing is expected to set "valid" in the local_notification preferences.
        assertTrue(game.getSharedPreferences("local_notification", 0).getBoolean("valid", false));
    }

    @Test
    public void pageLoadsShowTheCoverAndErrorsReloadOrGoBack() {
        create();
        // The loading cover shows on page start and hides on finish, except when the URL carries
        // noLoadingCoverFlag=1.
        client.onPageStarted(web, SITE + "/mypage", null);
        assertEquals(VISIBLE, vis(R.id.locationView));
        client.onPageFinished(web, SITE + "/mypage");
        assertEquals(GONE, vis(R.id.locationView));
        client.onPageStarted(web, SITE + "/mypage?noLoadingCoverFlag=1", null);
        assertEquals(GONE, vis(R.id.locationView));

        // A connect error shows a dialog; after its positive button and menu item 0, two reloads
        // are expected in total.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", SITE);
        assertEquals("通信エラー", dialog().getTitle());
        press(BUTTON_POSITIVE);
        shadowOf(game).clickMenuItem(0);
        assertEquals(2, shadowOf(web).getReloadInvocations());
        shadowOf(web).setCanGoBack(true);
        // With back history available, ERROR_UNKNOWN is expected to go back once.
        client.onReceivedError(web, WebViewClient.ERROR_UNKNOWN, "", SITE);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        // Loads another page first, so the redirect-loop case without history is seen to load TOP
        // again rather than leave the last URL unchanged.
        web.loadUrl(SITE + "/other");
        client.onReceivedError(web, WebViewClient.ERROR_REDIRECT_LOOP, "", SITE);
        assertEquals(TOP, last());
        // Menu item 1 is expected to finish the activity.
        shadowOf(game).clickMenuItem(1);
        assertTrue(game.isFinishing());
    }

    @Test
    public void topUrlByModeAndMissingStartUrl() {
        // urlMode is static, so each following create() picks its start URL from the mode set just
        // before it.
        BaseActivity.urlMode = BaseActivity.TopUrlMode.TransferData;
        create();
        assertEquals(J + "/transfer/start_request?app_id=makai", last());
        BaseActivity.urlMode = BaseActivity.TopUrlMode.RegistTransferData;
        create();
        assertEquals(J + "/transfer/top?app_id=makai", last());

        BaseActivity.urlMode = BaseActivity.TopUrlMode.None;
        // With mode None and an empty callback there is no start URL; an error dialog appears and
        // its positive button finishes the screen.
        Preference.saveCallbackUrl("");
        create();
        assertEquals("起動URLが不明です。", dialog().getMessage());
        press(BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    @Test
    public void supportMenuFromPageOrTitleLoadsPagesAndCloses() {
        create();
        ((WebviewActivity.openSupportMenu) shadowOf(web).getJavascriptInterface("openSupportMenu")).openSupport();
        // The page opens the support menu through the openSupportMenu interface; closing animates,
        // hence the 1000 ms wait before the GONE check.
        assertEquals(VISIBLE, vis(R.id.menupopupLayout));
        view(R.id.closeButton).performClick();
        runFor(1000);
        assertEquals(GONE, vis(R.id.menupopupLayout));

        // buttons and pages are parallel arrays: button i must load pages[i] with ?app_id=makai,
        // e.g. rulesButton loads J + "/rules?app_id=makai".
        int[] buttons = { R.id.contactButton, R.id.transferButton, R.id.deviceavailableButton, R.id.rulesButton,
                R.id.commercialtransactionButton, R.id.privacypolicyButton, R.id.purchasehistoryButton };
        String[] pages = { J + "/contact", J + "/transfer/top", J + "/device_available", J + "/rules",
                J + "/commercial_transaction", J + "/privacy_policy", SITE + "/purchase/history" };
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            assertEquals(pages[i] + "?app_id=makai", last());
        }
        // While transfer is true, the transfer and purchase-history buttons show a not-available
        // message instead of loading a page.
        BaseActivity.transfer = true;
        for (int id : new int[] { R.id.transferButton, R.id.purchasehistoryButton }) {
            view(id).performClick();
            assertEquals("現在このボタンはご利用できません。", dialog().getMessage());
        }
        // In this mode nothing is loaded, the menu is open at once without the rules button, and
        // closing it opens AppTopActivity.
        BaseActivity.urlMode = BaseActivity.TopUrlMode.TappedSupportButton; // the title's SUPPORT
        create();
        assertNull(last());
        assertEquals(VISIBLE, vis(R.id.menupopupLayout));
        assertEquals(GONE, vis(R.id.rulesButton));
        view(R.id.closeButton).performClick();
        assertOpens(AppTopActivity.class, started());
    }

    @Test
    public void pageLinksOpenStoreSchemesImagesWebMoviesAndMail() throws Exception {
        create();
        assertEquals("market://details?id=com.example.none", link("makailink://app_start=com.example.none").getDataString());
        assertEquals("other://open", link("makailink://url_scheme=" + encode("other://open")).getDataString());
        assertEquals("http://example.com/", link("makailink://web=" + encode("http://example.com/")).getDataString());
        assertOpens(MoviePlayerActivity.class, link("makailink://play_movie=opening"));
        // Outside sites go to the browser, away from the page's bridges; the game's own pages stay.
        Intent outside = link("https://example.com/x");
        assertEquals(Intent.ACTION_VIEW + " https://example.com/x", outside.getAction() + " " + outside.getDataString());
        // A URL under J is not overridden, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, J + "/contact?app_id=makai"));
        Intent mail = link("mailto:help@example.com?subject=Hi&body=Text");
        // mailto is split into an ACTION_SENDTO intent with the bare address as data and the
        // subject and body as extras.
        assertEquals(Intent.ACTION_SENDTO + " mailto:help@example.com Hi Text", mail.getAction() + " " + mail.getDataString()
                + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));

        // A three-byte file served under /files; saving it must store exactly 3 bytes in the
        // public Pictures directory and toast success, while a missing file toasts the failure
        // text.
        Files.write(new File(server().files, "pic.png").toPath(), new byte[] { 1, 2, 3 });
        link("makailink://save_image=" + encode("http://localhost:18080/files/pic.png"));
        // The save finishes asynchronously, so the test waits on the toast count instead of
        // asserting at once.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("画像を保存しました。", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "pic.png").length());
        link("makailink://save_image=" + encode("http://localhost:18080/files/none.png"));
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("画像を保存できませんでした。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transferSuccessParsesTheResponseKeepsTheAccountAndOkLoadsTheStartUrl() {
        BaseActivity.transfer = true;
        BaseActivity.urlMode = BaseActivity.TopUrlMode.TransferData;
        // Adds a second server user for sns id 200, the id the transfer response carries.
        server().users.put("tk2", "200");
        create();
        // Read before the transfer so the test can check that a successful transfer changes it.
        String accd = VLinkManager.getVLinkAccd(game);
        // call_back arrives encoded and before status, so the parser must decode it and read keys
        // in any order.
        String back = SITE + "/top2?from=transfer&x=1"; // the parameters in any order, call_back URL-encoded
        // status=0 is expected to show the success dialog, save sns id 200 and the start URL,
        // change the accd, make a check_session call with call_kind=1 and set cookies for SITE; OK
        // then loads the start URL and clears the transfer flag.
        client.shouldOverrideUrlLoading(web, RESPONSE + "sns_id=200&call_back=" + encode(back) + "&status=0");
        assertEquals("認証成功", dialog().getTitle());
        assertEquals("200 " + back, Preference.getSavedAppSnsId() + " " + Preference.getStartUrl());
        assertNotEquals(accd, VLinkManager.getVLinkAccd(game));
        waitFor(() -> CookieManager.getInstance().getCookie(SITE) != null);
        assertTrue(server().requests.contains("GET /joshige/api/check_session?app_id=makai&sns_id=200&call_kind=1"));
        press(BUTTON_POSITIVE);
        assertEquals(back + "?app_id=makai", last());
        assertFalse(BaseActivity.getTransfer());
    }

    @Test
    public void transferErrorRetriesOrReturnsToTheTitleWithoutCookies() {
        BaseActivity.transfer = true;
        BaseActivity.urlMode = BaseActivity.TopUrlMode.TransferData;
        create();
        // status=1 shows the error dialog; its positive button retries by loading start_request
        // again.
        client.shouldOverrideUrlLoading(web, RESPONSE + "status=1");
        assertEquals("認証エラー", dialog().getTitle());
        press(BUTTON_POSITIVE);
        assertEquals(J + "/transfer/start_request?app_id=makai", last());

        CookieManager.getInstance().setCookie(J, "a=1");
        // A response without status counts as an error: the saved id stays "100" from setUp, and
        // the negative button opens the title, clears every cookie, including the one just set,
        // and finishes.
        client.shouldOverrideUrlLoading(web, RESPONSE + "sns_id=400"); // no status: an error too
        assertEquals("100", Preference.getSavedAppSnsId());
        press(BUTTON_NEGATIVE);
        assertOpens(AppTopActivity.class, started());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(game.isFinishing());
    }

    private View openBanners(String ids, String from) {
        // The banner screen reads the ids from Preference; activity_name records the opener, and
        // the tests below expect different endings for "attention" and "webview".
        Preference.savePopupIds(ids);
        Intent intent = new Intent(App.getInstance(), PopupbannerActivity.class).putExtra("activity_name", from);
        banners = Robolectric.buildActivity(PopupbannerActivity.class, intent).setup().get();
        View layout = banners.findViewById(R.id.popupbannerLayout);
        // The layout becomes visible only after the banner loads asynchronously.
        waitFor(() -> layout.getVisibility() == VISIBLE);
        return layout;
    }

    private void closeBanner() {
        banners.findViewById(R.id.popupBannerCloseButton).performClick();
        // Closing animates, so 1000 ms pass before the next check.
        runFor(1000);
    }

    @Test
    public void bannerLinksOpenTheBrowserAndNetworkErrorOffersExit() {
        openBanners("5", "webview");
        WebView page = banners.findViewById(R.id.popupBannerWebView);
        WebViewClient bannerClient = shadowOf(page).getWebViewClient();
        assertTrue(bannerClient.shouldOverrideUrlLoading(page, "makailink://web=" + encode("http://example.com/news")));
        assertEquals("http://example.com/news", started().getDataString());

        // Cleared first, so the final assertion shows that the dialog's positive button sets it.
        WebviewActivity.startNotify = false;
        bannerClient.onReceivedError(page, WebViewClient.ERROR_CONNECT, "", "");
        press(BUTTON_POSITIVE);
        assertTrue(banners.isFinishing());
        assertTrue(WebviewActivity.startNotify);
    }

    @Test
    public void bannerSequenceShowsEachIdThenKeepsReadDate() {
        // Two ids: the first close shows banner 2 and keeps the screen; the second stores a read
        // date at or after before, empties the ids, opens WebviewActivity because the opener was
        // "attention", and finishes.
        View layout = openBanners("1,2", "attention");
        closeBanner();
        assertEquals(VISIBLE, layout.getVisibility());
        assertFalse(banners.isFinishing());
        long before = System.currentTimeMillis();
        closeBanner();
        assertTrue(Long.parseLong(Preference.getPopupReadDate()) >= before);
        assertEquals("", Preference.getPopupIds());
        assertOpens(WebviewActivity.class, started());
        assertTrue(banners.isFinishing());

        // Opened from "webview", closing the last banner only finishes, leaving startNotify false.
        openBanners("3", "webview");
        closeBanner();
        assertTrue(banners.isFinishing());
        assertFalse(WebviewActivity.startNotify);
    }

    @Test
    public void movieCommandPlaysAndAnswersTheCallbackWhenItEnds() {
        create();
        // The command starts MoviePlayerActivity; completing the video is expected to load
        // javascript:movieDone with an empty object as first argument and drop the movie service
        // instance.
        command("appcall://Movie/Play?callback=movieDone");
        MoviePlayerActivity movie = Robolectric.buildActivity(MoviePlayerActivity.class, started()).setup().get();
        shadowOf((VideoView) movie.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertTrue(last().startsWith("javascript:movieDone({},"));
        assertNull(game.getMoviePlayServiceInstance());
    }

    @Test
    public void footerCommandSetsButtonsThatFollowTheirJobs() {
        create();
        // The five names map to footerButton1..5 in order: back, top, none (INVISIBLE), support,
        // reload.
        footer("back", "top", "", "support", "reload");
        assertEquals(INVISIBLE, vis(R.id.footerButton3));
        view(R.id.footerButton5).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        view(R.id.footerButton4).performClick();
        assertEquals(VISIBLE, vis(R.id.menupopupLayout));
        shadowOf(web).setCanGoBack(true);
        view(R.id.footerButton1).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // Loading another page first makes the top button's load of TOP observable; after going to
        // the top the footer bar is hidden.
        web.loadUrl(SITE + "/other");
        view(R.id.footerButton2).performClick();
        assertEquals(TOP, last());
        assertEquals(GONE, vis(R.id.footerBarLayout));
    }

    @Test
    public void footerTypeFollowsTheFinishedPageAndJoshigePagesShowTheBar() {
        create();
        // The finished page picks the FooterType: transfer pages give TRANSFER, game pages ETC
        // with the bar hidden, other joshige pages JSG with the bar shown.
        page(J + "/transfer/top?app_id=makai");
        assertEquals(FooterType.TRANSFER, FooterType.getFooterType());
        game.goToTop();
        page(SITE + "/mypage");
        assertEquals(FooterType.ETC, FooterType.getFooterType());
        assertEquals(GONE, vis(R.id.footerBarLayout));
        page(J + "/contact?app_id=makai");
        assertEquals(FooterType.JSG, FooterType.getFooterType());
        assertEquals(VISIBLE, vis(R.id.footerBarLayout));
    }

    @Test
    public void footerEnabledStatesAndBackCheck() {
        create();
        shadowOf(web).setCanGoBack(true);
        // Both presses go back, the first with no footer and the second with a footer lacking a
        // back button, giving 2 goBack calls.
        game.onBackPressed(); // no footer yet: back is not checked
        footer("top", "support", "reload", "", "");
        game.onBackPressed(); // no back button: not checked either
        assertEquals(2, shadowOf(web).getGoBackInvocations());

        footer("back", "top", "support", "reload", "");
        // On the maintenance page the first two buttons are disabled and back does nothing; a game
        // page re-enables back and the next press goes back, making 3.
        page(J + "/maintenance");
        assertFalse(view(R.id.footerButton1).isEnabled());
        assertFalse(view(R.id.footerButton2).isEnabled());
        assertTrue(view(R.id.footerButton3).isEnabled());
        game.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        page(SITE + "/mypage");
        assertTrue(view(R.id.footerButton1).isEnabled());
        game.onBackPressed();
        assertEquals(3, shadowOf(web).getGoBackInvocations());
    }
}
