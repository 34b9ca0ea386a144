/*
 * Drives GameStartService from the title screen with a stored diagnosis set up by
 * TitleScreenTest.diagnosis. A recovery diagnosis moves on to the web view with the kept account
 * id and no server call. An error diagnosis, or a registration that the failing test server
 * rejects, shows an "エラー" alert. In that case it releases the display lock, stays on the title and
 * saves no id.
 */
package com.renralia.joshige.makai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.renralia.joshige.makai.AppTopActivity;
import com.renralia.joshige.makai.R;
import com.renralia.joshige.makai.TestSupport;
import com.renralia.joshige.makai.TitleScreenTest;
import com.renralia.joshige.makai.util.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** GAME START of a non-member by the kept recovery diagnosis (NODATA: TitleScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class GameStartServiceTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantPermissions();
    }

    @Test
    public void recoveryResumesTheDiagnosedAccountWithoutRegistering() {
        TitleScreenTest.diagnosis("0", "77");
        AppTopActivity title = TitleScreenTest.title();
        // Run directly rather than by tapping, so the recovery path is checked with no wait.
        new GameStartService(title).execute();
        assertTrue(title.isFinishing());
        assertEquals(".WebviewActivity", TitleScreenTest.next(title));
        assertEquals("77", Preference.getSavedAppSnsId());
        assertEquals("http://localhost:18080/makai/top", Preference.getStartUrl());
        assertFalse(AppTopActivity.dialog.isShowing());
        // An empty request log proves recovery skipped user registration.
        assertTrue(TestSupport.server().requests.isEmpty());
    }

    @Test
    public void errorDiagnosisOrFailedRegistrationAlertsAndUnlocks() {
        // Every server answer fails, so any registration attempt ends in the error alert.
        TestSupport.server().failing = true;
        // Each status gets a fresh title screen. Only one request is logged in total (checked
        // after the loop), so one status posts a registration and the other alerts without asking
        // the server.
        for (String confirmStatus : new String[] {"2", "1"}) {
            TitleScreenTest.diagnosis(confirmStatus, "");
            AppTopActivity title = TitleScreenTest.title();
            title.findViewById(R.id.game_start_images).performClick();
            // The lock is released only after the failure is handled, so it marks the moment the
            // alert can be checked.
            TestSupport.waitFor(() -> !AppTopActivity.isDisplayLock);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(alert.isShowing());
            assertEquals("エラー", shadowOf(alert).getTitle());
            assertFalse(AppTopActivity.dialog.isShowing());
            assertFalse(title.isFinishing());
            assertNull(TitleScreenTest.next(title));
            // A failed start leaves the saved id empty.
            assertEquals("", Preference.getSavedAppSnsId());
        }
        assertEquals(1, TestSupport.server().requests.size());
        assertTrue(TestSupport.server().requests.get(0).startsWith("POST /joshige/api/user_regist"));
    }
}
