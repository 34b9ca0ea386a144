/*
 * Checks under Robolectric that the title BGM fades out once the title activity is destroyed, and
 * that a new play request during a fade stops it where it is. setUp resets shared test state,
 * starts the title activity, and runs the scheduler until BgmPlayer plays the title track. It then
 * keeps that MediaPlayer so the shadow can still be read after BgmPlayer drops it. volume() reads
 * the left channel from the Robolectric shadow.
 */
package com.renralia.joshige.makai.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.renralia.joshige.makai.AppTopActivity;
import com.renralia.joshige.makai.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The title BGM (0.4) fades out a step of 0.05 every 25 ms and stops at 0. */
@RunWith(RobolectricTestRunner.class)
public class VolumeControllerTest {

    private ActivityController<AppTopActivity> title;
    private MediaPlayer player;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantPermissions();
        title = Robolectric.buildActivity(AppTopActivity.class).setup();
        TestSupport.runFor(1500);
        TestSupport.waitFor(() -> BgmPlayer.getInstance().isPlaying("bgm/title"));
        // Kept here because BgmPlayer clears its own field when the fade ends, as the first test
        // asserts.
        player = BgmPlayer.getInstance().player;
    }

    private float volume() {
        return shadowOf(player).getLeftVolume();
    }

    @Test
    public void leavingTheTitleFadesStepByStepThenStops() {
        assertEquals(0.4f, volume(), 0.001f);
        title.destroy(); // the next screen is already in front when the title goes
        // Seven 25 ms ticks expect 0.35, 0.30 … 0.05; the loop stops before the value that would
        // be zero.
        for (float expected = 0.35f; expected > 0.01f; expected -= 0.05f) {
            TestSupport.runFor(25);
            assertEquals(expected, volume(), 0.001f);
        }
        // The eighth tick reaches 0, so the player is released (END) and BgmPlayer's field becomes
        // null.
        TestSupport.runFor(25);
        assertNull(BgmPlayer.getInstance().player);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void aNewPlayRequestEndsTheFadeWhereItIs() {
        BgmPlayer.getInstance().fadeOutStop();
        TestSupport.runFor(50);
        BgmPlayer.getInstance().startPlay("bgm/title");
        TestSupport.runFor(500);
        // Two 25 ms steps in 50 ms take 0.4 to 0.3; replaying the same track keeps that volume and
        // the same started player.
        assertEquals(0.3f, volume(), 0.001f);
        assertSame(player, BgmPlayer.getInstance().player);
        assertEquals(State.STARTED, shadowOf(player).getState());
    }
}
