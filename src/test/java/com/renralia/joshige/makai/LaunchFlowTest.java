/*
 * Follows startup from LogoActivity through AttentionActivity and AgreementWebviewActivity under
 * Robolectric, steering TestSupport's fake server (app and agreement versions, update type,
 * failure switch, users) and checking which screen opens next, which dialogs appear and what
 * Preference and ConfirmResult hold afterwards. setUp resets shared state and the recorded Adjust
 * calls so each test sees only its own events. next() drives the main looper in 100 ms steps until
 * some activity is started, because screens move on only after fades and server replies.
 * Permission answers are fed back as an activity result carrying the names last requested and the
 * given result codes.
 */
package com.renralia.joshige.makai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.renralia.joshige.makai.adv.VLinkHelper;
import com.renralia.joshige.makai.util.AppTopTransitionHelper;
import com.renralia.joshige.makai.util.ConfirmResult;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.PermissionManager;
import com.renralia.joshige.makai.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 3: launch, update prompt, permission screen and terms, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Clears the recorded calls so an appstart event from an earlier test cannot satisfy the
        // check below.
        Adjust.calls.clear();
    }

    /** The screen the activity opens next (time passes for the fades). */
    static String next(Activity activity) {
        // Each poll advances time by 100 ms before peeking, so fades and delayed posts get to run;
        // peeking leaves the intent queued for getNextStartedActivity to take.
        TestSupport.waitFor(() -> {
            TestSupport.runFor(100);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // getShortClassName gives the name relative to the package, e.g. ".AttentionActivity".
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    private static <T extends Activity> T start(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static AlertDialog dialog() {
        // A dialog may appear only after the version check returns, so this waits until one
        // exists.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void launchWithCurrentVersionReportsStartAndOpensAttention() {
        // Equal to the installed versionCode, so no update is offered and the logo goes straight
        // to the attention screen.
        TestSupport.server().appVersion = 3; // the installed versionCode
        LogoActivity logo = start(LogoActivity.class);
        assertEquals(".AttentionActivity", next(logo));
        assertTrue(logo.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(TestSupport.server().requests.contains("GET /joshige/api/app_version?app_id=makai"));
        assertTrue(Adjust.calls.stream().anyMatch(c -> c.startsWith("trackEvent appstart")));
    }

    @Test
    public void updatePrompt() {
        // A server version above the installed 3 brings the prompt; updateType 1 hides the
        // negative button and the positive one opens the store page for the app package.
        TestSupport.server().appVersion = 4;
        TestSupport.server().updateType = 1; // forced: the store only
        LogoActivity logo = start(LogoActivity.class);
        AlertDialog forced = dialog();
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(0);
        assertEquals("market://details?id=com.renralia.joshige.makai",
                shadowOf(logo).getNextStartedActivity().getDataString());

        // Reset so dialog() cannot return the forced dialog from the first logo.
        ShadowAlertDialog.reset();
        // Type 4 makes the update optional: the negative button lets startup continue to the
        // attention screen.
        TestSupport.server().updateType = 4; // optional: "後で" goes on
        logo = start(LogoActivity.class);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(".AttentionActivity", next(logo));
    }

    @Test
    public void failedVersionCheckGoesOn() {
        // When the check fails, startup still continues and shows no dialog.
        TestSupport.server().failing = true;
        assertEquals(".AttentionActivity", next(start(LogoActivity.class)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Taps the button; the system's permission screen it opened, or null. */
    private Intent tapPermissionButton(AttentionActivity attention) {
        attention.findViewById(R.id.pop_permission).performClick();
        // Null when no system permission screen was started, as when all permissions are already
        // granted.
        return shadowOf(attention).getNextStartedActivity();
    }

    /** The system's permission screen answers, as after the user's choice. */
    private void answer(AttentionActivity attention, Intent asked, int... results) {
        // Sends RESULT_OK with the names from the last request and the given codes, 0 for granted
        // and -1 for denied as in PackageManager; an empty array models a request the system cut
        // short.
        shadowOf(attention).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, shadowOf(attention)
                        .getLastRequestedPermission().requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    @Test
    public void grantingKeepsTheDiagnosisAndOpensTerms() {
        AttentionActivity attention = start(AttentionActivity.class);
        // Fetches the unique id so the server can hold a user for VID1; the diagnosis after
        // granting then finds "sns-kept" and reports RECOVERY.
        VLinkHelper.accessGetUniqueID();
        TestSupport.server().users.put(VLinkHelper.getVID1(), "sns-kept");
        // Agreed version "0" is expected to lead to the terms screen after permissions.
        Preference.saveAgreementVersionCode("0");
        Intent asked = tapPermissionButton(attention);
        PermissionsRequest request = shadowOf(attention).getLastRequestedPermission();
        assertEquals(PermissionManager.PERMISSION_REQUEST_CODE, request.requestCode);
        // All three permissions are asked for in one request with PERMISSION_REQUEST_CODE.
        assertEquals(3, request.requestedPermissions.length);

        // Grants the permissions in the shadow too, so the granted state and the answered results
        // agree.
        TestSupport.grantPermissions();
        answer(attention, asked, 0, 0, 0);
        assertEquals(".AgreementWebviewActivity", next(attention));
        assertEquals(ConfirmResult.RECOVERY, ConfirmResult.getResult());
        assertEquals("sns-kept", ConfirmResult.getRecoverySnsId());
    }

    @Test
    public void denialExplainsAndAsksAgain() {
        AttentionActivity attention = start(AttentionActivity.class);
        // The second permission is denied, so an explanation dialog appears; its positive button
        // asks again for the same names in a new request, and the screen stays open.
        answer(attention, tapPermissionButton(attention), 0, -1, 0);
        PermissionsRequest request = shadowOf(attention).getLastRequestedPermission();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.runFor(0);
        PermissionsRequest again = shadowOf(attention).getLastRequestedPermission();
        assertNotSame(request, again);
        assertArrayEquals(request.requestedPermissions, again.requestedPermissions);
        assertFalse(attention.isFinishing());

        // A request the system cut short answers with no results: the dialog again.
        AlertDialog explained = dialog();
        // An answer with no results is treated like a denial and brings a new explanation dialog.
        answer(attention, tapPermissionButton(attention));
        assertNotSame(explained, dialog());
    }

    /** With the failure answers: the diagnosis is cleared, and terms version 0 shows the terms. */
    @Test
    public void alreadyGrantedSkipsTheSystemDialogAndAFailedDiagnosisIsCleared() {
        TestSupport.grantPermissions();
        JsgCommonHelper kept = new JsgCommonHelper(App.getInstance());
        // Saved recovery data with status "0" and sns id "old"; with the server failing it is
        // expected to become ERROR with an empty sns id.
        kept.setConfirmStatus("0");
        kept.setRecoverySnsId("old");
        Preference.saveRecoveryData(kept);
        Preference.saveAgreementVersionCode("5");
        TestSupport.server().agreementVersion = 5;
        TestSupport.server().failing = true;

        AttentionActivity attention = start(AttentionActivity.class);
        // With everything already granted, the button opens no system screen and the flow moves
        // straight on.
        assertNull(tapPermissionButton(attention));
        assertEquals(".AgreementWebviewActivity", next(attention));
        assertEquals(ConfirmResult.ERROR, ConfirmResult.getResult());
        assertEquals("", ConfirmResult.getRecoverySnsId());
    }

    private String transition(String agreed, int server) {
        Preference.saveAgreementVersionCode(agreed);
        TestSupport.server().agreementVersion = server;
        AttentionActivity from = start(AttentionActivity.class);
        // Called directly on an attention screen, so the terms check is tested apart from the
        // permission flow.
        AppTopTransitionHelper.transitionAgreement(from);
        return next(from);
    }

    @Test
    public void termsCheckOpensTheTitleOnlyWhenTheAgreedVersionIsCurrent() {
        TestSupport.grantPermissions();
        // The title opens only when agreed equals the server version: 3 and 3 give the title, 2
        // and 3 or 3 and 0 give the terms.
        assertEquals(".AppTopActivity", transition("3", 3));
        assertEquals(".AgreementWebviewActivity", transition("2", 3));
        assertEquals(".AgreementWebviewActivity", transition("3", 0));
    }

    /** The terms page's call through connectWebService.accessWebService. */
    private AgreementWebviewActivity agree(String version) {
        AgreementWebviewActivity terms = start(AgreementWebviewActivity.class);
        // Creates the inner bridge class on the activity and calls it the way the terms page
        // would, with the version in the JSON param.
        terms.new connectWebService().accessWebService(
                "appcall://Agreement/Status?callback=agreed&param={\"version\":" + version + "}");
        return terms;
    }

    @Test
    public void agreementStatusKeepsTheVersionThenMovieOnFirstLoginElseMemberTitle() {
        TestSupport.grantPermissions();
        // In a freshly reset state, the first agreement goes to the movie; a later one goes to the
        // title and sets isMember.
        AgreementWebviewActivity first = agree("2");
        assertEquals(".MoviePlayerActivity", next(first));
        assertEquals("2", Preference.getAgreementVersionCode());

        assertEquals(".AppTopActivity", next(agree("3")));
        assertEquals("3", Preference.getAgreementVersionCode());
        assertTrue(BaseActivity.isMember);

        WebView page = first.findViewById(R.id.agreementWebView);
        // An outside link from the terms page is taken over and becomes an ACTION_VIEW intent
        // instead of loading in the WebView.
        assertTrue("outside site", shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(first).getNextStartedActivity().getAction());
    }
}
