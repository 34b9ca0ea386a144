/*
 * Tests the opening movie and the title screen (AppTopActivity) under Robolectric, each test
 * starting from TestSupport.reset() with permissions granted so that no flag, player or server
 * state carries over. Helpers build a fully set-up title screen, save the previous launch's
 * recovery diagnosis into Preference before a screen reads it, and read the short class name of
 * the next screen an activity started. The tests drive the screens by clicking views, firing the
 * VideoView listeners by hand and advancing the main looper. They then check the screen opened
 * next, the static BaseActivity flags, the sound players and what the server recorded.
 */
package com.renralia.joshige.makai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.renralia.joshige.makai.adv.VLinkHelper;
import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.bgm.VoicePlayer;
import com.renralia.joshige.makai.movie.PlayMovieManager;
import com.renralia.joshige.makai.util.JsgCommonHelper;
import com.renralia.joshige.makai.util.MovieType;
import com.renralia.joshige.makai.util.Preference;
import com.renralia.joshige.makai.webapi.MoviePlayService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Issue 4: the opening movie and the title screen (AppTopActivity). */
@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest {

    @Before
    public void setUp() {
        // Reset must run before anything else: the tests below set BaseActivity.isMember, urlMode
        // and the display lock, and these are static.
        TestSupport.reset();
        TestSupport.grantPermissions();
    }

    /** The kept recovery diagnosis of the last launch ("0" recovery, "1" no data, else error). */
    public static void diagnosis(String confirmStatus, String recoverySnsId) {
        // The values go through a JsgCommonHelper into Preference.saveRecoveryData, so the next
        // AppTopActivity created reads them as the last launch's result; the nonmember test passes
        // "1" with an empty SNS id.
        JsgCommonHelper helper = new JsgCommonHelper(App.getInstance());
        helper.setConfirmStatus(confirmStatus);
        helper.setRecoverySnsId(recoverySnsId);
        Preference.saveRecoveryData(helper);
    }

    public static AppTopActivity title() {
        // setup() runs create, start, resume and visible, so the returned screen's buttons already
        // answer clicks.
        return Robolectric.buildActivity(AppTopActivity.class).setup().get();
    }

    public static String next(Activity activity) {
        // Each call takes the oldest started intent off the queue, so a second call gives the one
        // after it, or null when the screen opened nothing more.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    @Test
    public void openingMovieOfNonmemberLaunchOpensTitleAndIgnoresBack() {
        // A bare BaseActivity is enough to start the movie; the intent it starts carries the raw
        // resource URI in movie_path.
        Activity logo = Robolectric.buildActivity(BaseActivity.class).setup().get();
        new PlayMovieManager(logo, true).playMovie(MovieType.OPENING_MOVIE.resourceId(), false);
        Intent intent = shadowOf(logo).getNextStartedActivity();
        assertEquals("android.resource://com.renralia.joshige.makai/" + R.raw.opening_movie,
                intent.getStringExtra("movie_path"));
        MoviePlayerActivity movie = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
        // During the opening movie back is ignored, so the player must not be finishing.
        movie.onBackPressed();
        assertFalse(movie.isFinishing());
        // Calling the completion listener ends the movie as playback would; the player then opens
        // the title and finishes itself.
        shadowOf((VideoView) movie.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertEquals(".AppTopActivity", next(movie));
        assertTrue(movie.isFinishing());
    }

    @Test
    public void movieErrorFromGameClearsThePageServiceUnanswered() {
        Preference.saveCallbackUrl("http://localhost:18080/makai/top");
        WebviewActivity game = Robolectric.buildActivity(WebviewActivity.class).create().get();
        WebView web = game.findViewById(R.id.webView);
        // The service starts MoviePlayerActivity and stays held by the game screen until the movie
        // answers; "movieDone" is the callback name later looked for in the loaded URL.
        new MoviePlayService(game, "Play", "movieDone", null).run();
        MoviePlayerActivity movie = Robolectric.buildActivity(MoviePlayerActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        // A player error must clear the held service and load no URL naming the callback;
        // String.valueOf keeps the check working when no URL was loaded at all.
        shadowOf((VideoView) movie.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
        assertNull(game.getMoviePlayServiceInstance());
        assertFalse(String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("movieDone"));
    }

    @Test
    public void nonmemberHearsVoiceThenBgmAndGameStartRegistersANewUser() {
        diagnosis("1", "");
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is collected, to show that the voice has a player before the
        // BGM starts.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowChoreographer.setPaused(true); // else the 2 s button fade-in runs the clock ahead
        ActivityController<AppTopActivity> screen = Robolectric.buildActivity(AppTopActivity.class).create().start().resume();
        assertTrue(Arrays.asList("nonmember_01", "nonmember_02").contains(VoicePlayer.getInstance().getSoundResource()));
        // The BGM starts between 1400 and 1500 ms of looper time after resume; waitFor then runs
        // the looper until it is playing.
        TestSupport.runFor(1400);
        assertFalse("the voice at once", players.isEmpty());
        assertFalse(BgmPlayer.getInstance().isPlaying("bgm/title"));
        TestSupport.runFor(100);
        TestSupport.waitFor(() -> BgmPlayer.getInstance().isPlaying("bgm/title"));
        // The title BGM plays at exactly 0.4, hence the zero tolerance.
        assertEquals(0.4f, BgmPlayer.getInstance().getVolume(), 0f);
        ShadowChoreographer.setPaused(false);
        AppTopActivity title = screen.visible().get();
        TestSupport.runFor(2000); // the button fade-in
        // A nonmember's title keeps the support button hidden, and back does not close the screen.
        assertEquals(View.GONE, title.findViewById(R.id.support_menu).getVisibility());
        title.onBackPressed();
        assertFalse(title.isFinishing());

        // The unique IDs are made first, so VID1 is known and keys the server's users map after
        // registration.
        VLinkHelper.accessGetUniqueID();
        // The click sets the display lock at once; the screen finishes only after the registration
        // answer reaches the main looper.
        title.findViewById(R.id.game_start_images).performClick();
        assertTrue(AppTopActivity.isDisplayLock);
        TestSupport.waitFor(title::isFinishing);
        assertEquals(".WebviewActivity", next(title));
        // The SNS id the server gave the new user under VID1 must be the one the app saved.
        String sns = TestSupport.server().users.get(VLinkHelper.getVID1());
        assertEquals(sns, Preference.getSavedAppSnsId());
        assertEquals("http://localhost:18080/makai/top", Preference.getStartUrl());
        assertFalse("linked through VLink", VLinkHelper.getVLinkAccd().isEmpty());
    }

    @Test
    public void memberStartsOrOpensSupportDirectlyAndATapWhileLockedOnlySounds() {
        BaseActivity.isMember = true;
        AppTopActivity title = title();
        // A member's game start goes straight to WebviewActivity without any server request.
        title.findViewById(R.id.game_start_images).performClick();
        assertEquals(".WebviewActivity", next(title));
        assertTrue(title.isFinishing());
        assertTrue(TestSupport.server().requests.isEmpty());
        // The SE is stopped so that the sound checked next is the support tap's, not the start
        // tap's.
        SePlayer.getInstance().stopPlay();
        title.findViewById(R.id.support_menu).performClick();
        assertEquals("decision4", SePlayer.getInstance().getSoundResource());
        assertNull(next(title));

        // A fresh title screen shows the support button to a member and opens the game with the
        // support URL mode.
        title = title();
        assertEquals(View.VISIBLE, title.findViewById(R.id.support_menu).getVisibility());
        title.findViewById(R.id.support_menu).performClick();
        assertEquals(".WebviewActivity", next(title));
        assertEquals(BaseActivity.TopUrlMode.TappedSupportButton, BaseActivity.urlMode);
    }

    @Test
    public void transferOpensGameInRegisterOrReceiveMode() {
        // A member registers transfer data and leaves the transfer flag false; a nonmember
        // receives it with the flag set true.
        for (boolean member : new boolean[] {true, false}) {
            BaseActivity.isMember = member;
            AppTopActivity title = title();
            title.findViewById(R.id.transfer_data).performClick();
            assertEquals(".WebviewActivity", next(title));
            assertTrue(title.isFinishing());
            assertEquals(member ? BaseActivity.TopUrlMode.RegistTransferData : BaseActivity.TopUrlMode.TransferData,
                    BaseActivity.urlMode);
            assertEquals(!member, BaseActivity.getTransfer());
        }
    }
}
