/*
 * Tests BgmPlayer and SePlayer by reading the MediaPlayer each holds in SoundPlayer's player field
 * through Robolectric's shadow state. Before each test the app state is reset and AsyncTask work
 * runs at once on the calling thread, so only its answers wait for the main looper; settle runs
 * those without moving the clock, and runFor lets time pass. Sounds come from the bundled assets,
 * the app's files directory or the test server, and the server's request log shows which. After
 * each test SE playing is switched back on and every player stopped, since the players are
 * singletons.
 */
package com.renralia.joshige.makai.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.BaseActivity;
import com.renralia.joshige.makai.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // Background work runs as it is handed over; its answers wait for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The SE test turns sound play status off; the singleton would carry that into the next
        // test.
        SePlayer.getInstance().setSoundPlayStatus(true);
        TestSupport.stopPlayers();
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static State state(SoundPlayer sound) {
        // Null when no player is held, e.g. after a one-shot sound has been released.
        return sound.player == null ? null : shadowOf(sound.player).getState();
    }

    @Test
    public void bgmLoopsPausesOffForegroundAndScreenOffResumesAndFadesOut() throws Exception {
        // The BGM follows a screen's lifecycle, so one screen is set up and driven through pause,
        // stop, restart and resume.
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        BgmPlayer bgm = BgmPlayer.getInstance();
        bgm.startPlay("bgm/title");
        settle();
        assertEquals(State.STARTED, state(bgm));
        assertTrue(bgm.player.isLooping());
        assertTrue(bgm.isPlaying("bgm/title"));
        assertTrue("bundled: no server call", TestSupport.server().requests.isEmpty());

        // A ".part" file left in the files bgm directory is removed when the screen stops.
        File leftover = new File(App.getInstance().getFilesDir(), "bgm/cut.m4a.part");
        leftover.getParentFile().mkdirs();
        Files.write(leftover.toPath(), new byte[] {1});
        screen.pause().stop();
        assertEquals(State.PAUSED, state(bgm));
        assertFalse(leftover.exists());
        screen.restart().resume();
        assertEquals(State.STARTED, state(bgm));

        // Screen off: what the player's receiver does (it is registered on the Application the
        // singleton was made with, which an earlier test may have had).
        bgm.getSoundStatus().onDisable();
        // onDisable pauses the BGM like the screen going off; cycling the screen afterwards starts
        // it again.
        assertEquals(State.PAUSED, state(bgm));
        screen.pause().stop().restart().resume();
        assertEquals(State.STARTED, state(bgm));

        MediaPlayer player = bgm.player;
        // Fading out over 1000 ms lowers the volume below 0.1, releases the player to END and
        // clears the field.
        bgm.fadeOutStop();
        TestSupport.runFor(1000);
        assertTrue(shadowOf(player).getLeftVolume() < 0.1f);
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(bgm.player);
    }

    @Test
    public void sePlaysOnceFromAssetFileOrStreamAndNothingForUnknown() throws Exception {
        Robolectric.buildActivity(BaseActivity.class).setup();
        SePlayer se = SePlayer.getInstance();
        // The default SE plays once at 0.8; since every clip lasts 1000 ms, it has been released
        // by 1100 ms.
        se.defaultSePlay();
        settle();
        assertEquals(State.STARTED, state(se));
        assertFalse(se.player.isLooping());
        assertEquals(0.8f, shadowOf(se.player).getLeftVolume(), 0.001f);
        TestSupport.runFor(1100);
        assertNull("released once played", se.player);

        File saved = new File(App.getInstance().getFilesDir(), "se/saved.m4a");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), new byte[] {1});
        // With sound play status false the default SE's player stays held; starting another sound
        // releases it.
        se.setSoundPlayStatus(false);
        se.defaultSePlay();
        settle();
        MediaPlayer kept = se.player;
        // A file saved in the files directory plays from there, with no server request.
        se.startPlay("se/saved");
        settle();
        assertEquals(State.STARTED, state(se));
        assertEquals("a kept player goes when another sound starts", State.END, shadowOf(kept).getState());
        se.setSoundPlayStatus(true);
        assertTrue("saved: no server call", TestSupport.server().requests.isEmpty());
        saved.delete();

        // A file only on the server plays from the resource URL on port 18080.
        File remote = new File(TestSupport.server().files, "se/remote.m4a");
        remote.getParentFile().mkdirs();
        Files.write(remote.toPath(), new byte[] {1});
        se.startPlay("se/remote");
        settle();
        assertEquals(DataSource.toDataSource("http://localhost:18080/resource/se/remote.m4a"),
                shadowOf(se.player).getDataSource());
        remote.delete();
        TestSupport.runFor(1100);

        // An unknown sound costs a HEAD request, the second recorded after the remote one, and
        // leaves no player.
        se.startPlay("se/unknown");
        settle();
        assertTrue(TestSupport.server().requests.get(1).startsWith("HEAD /resource/se/unknown.m4a"));
        assertNull(se.player);
    }
}
