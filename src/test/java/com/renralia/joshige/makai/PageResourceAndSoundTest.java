/*
 * Exercises the game screen's Resource/Download and Sound commands and the holding back of popup
 * banners while the download progress shows. setUp resets shared state, records each MediaPlayer
 * Robolectric creates, makes AsyncTasks run inline, saves a start URL and fully sets up
 * WebviewActivity before idling the main looper. page() sends a command through the activity's
 * connectWebService with callback "done" and an encoded JSON param, so results come back as a
 * javascript:done(...) URL on the WebView. tearDown stops the players so sound state does not
 * carry into the next test.
 */
package com.renralia.joshige.makai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renralia.joshige.makai.bgm.SoundPlayTest;
import com.renralia.joshige.makai.util.Preference;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The page's Resource/Download and Sound/... commands on the game screen, and banners held back. */
@RunWith(RobolectricTestRunner.class)
public class PageResourceAndSoundTest {

    /**
     * Filled by the create listener in creation order, so created.get(0) is the first player made
     * in a test.
     */
    private final List<MediaPlayer> created = new ArrayList<>();
    private ActivityController<WebviewActivity> screen;
    private WebviewActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.grantPermissions();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
        // AsyncTasks then run on the posting thread at once, so their work is done before execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Preference.saveCallbackUrl("http://localhost:18080/makai/top");
        screen = Robolectric.buildActivity(WebviewActivity.class).setup();
        activity = screen.get();
        web = activity.findViewById(R.id.webView);
        settle();
    }

    @After
    public void tearDown() {
        TestSupport.stopPlayers();
    }

    private static void settle() {
        // Runs every task already queued on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void page(String command, String param) {
        activity.new connectWebService().accessWebService(command + "?callback=done&param=" + Uri.encode(param));
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Three known bytes, compared later against the saved copy.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void downloadSavesEachFileWithProgressAndReportsTheFailedOnes() throws Exception {
        File files = App.getInstance().getFilesDir();
        File battle = write(new File(TestSupport.server().files, "bgm/battle.m4a"));
        File blocked = write(new File(TestSupport.server().files, "voice/blocked.m4a"));
        // A folder where voice/blocked is to be saved: its partial file is written, then cannot be.
        new File(files, "voice/blocked.m4a").mkdirs();
        // A banner screen opened and closed over the game screen first, so it is the one created last.
        Intent banner = new Intent(App.getInstance(), PopupbannerActivity.class).putExtra("activity_name", "webview");
        Robolectric.buildActivity(PopupbannerActivity.class, banner).setup().pause().stop().destroy();
        try {
            // Three resources: one served, one absent on the server, one whose target is a folder;
            // the answer must list the first as saved and the other two as failed, in that order.
            page("appcall://Resource/Download", "{\"resources\":[\"bgm/battle\",\"se/missing\",\"voice/blocked\"]}");
            assertTrue(activity.downloadProgressHelper.isProgressVisible());
            TestSupport.waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("javascript:done("));

            String js = shadowOf(web).getLastLoadedUrl();
            // Takes the text between "javascript:done(" and the last ",\"", i.e. the first
            // callback argument, the JSON object with saved and failed arrays.
            JSONObject answer = new JSONObject(js.substring("javascript:done(".length(), js.lastIndexOf(",\"")));
            assertEquals(1, answer.getJSONArray("saved").length());
            assertEquals("bgm/battle", answer.getJSONArray("saved").getString(0));
            assertEquals("se/missing", answer.getJSONArray("failed").getString(0));
            assertEquals("voice/blocked", answer.getJSONArray("failed").getString(1));
            // The saved file gets the .m4a name under the app's files directory, with the same
            // bytes the server served.
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(files, "bgm/battle.m4a").toPath()));
            // The failed save leaves no .part file behind.
            assertFalse(new File(files, "voice/blocked.m4a.part").exists());
            assertFalse(new File(files, "se/missing.m4a").exists());

            // When every resource is handled, the bar and label both read 100.
            assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressView)).getProgress());
            assertEquals("100%", ((TextView) activity.findViewById(R.id.progressPercentage)).getText().toString());
            // The progress layout hides after a delay, so 1000 ms pass before checking.
            TestSupport.runFor(1000);
            assertFalse(activity.downloadProgressHelper.isProgressVisible());
        } finally {
            battle.delete();
            blocked.delete();
        }
    }

    @Test
    public void popupBannersWaitWhileTheProgressShows() {
        // While progress shows, resume still stores popup id "7" but starts no banner screen;
        // after hiding it and resuming again, the banner screen opens.
        activity.downloadProgressHelper.showProgressLayout();
        TestSupport.server().popups.put("7", System.currentTimeMillis());
        screen.pause().resume();
        TestSupport.waitFor(() -> Preference.getPopupIds().equals("7"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.downloadProgressHelper.hideProgressLayout();
        TestSupport.runFor(1000);
        screen.pause().resume();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it consumed, since
        // getNextStartedActivity removes it from the queue.
        TestSupport.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PopupbannerActivity.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void pageSoundCommandsPlayTheBgmOnceFadeItOutAndPlayEffects() {
        // Playing the same BGM name twice creates only one player, which is STARTED and looping.
        page("appcall://Sound/BgmPlay", "{\"name\":\"bgm/title\"}");
        settle();
        page("appcall://Sound/BgmPlay", "{\"name\":\"bgm/title\"}");
        settle();
        assertEquals("not restarted", 1, created.size());
        MediaPlayer bgm = created.get(0);
        assertEquals(State.STARTED, shadowOf(bgm).getState());
        assertTrue(bgm.isLooping());

        page("appcall://Sound/BgmFadeOutStop", "{}");
        // The fade runs over time, so 1000 ms pass before the player is expected in END.
        TestSupport.runFor(1000);
        assertEquals(State.END, shadowOf(bgm).getState());

        // A sound effect gets its own second player, started and not looping.
        page("appcall://Sound/SePlay", "{\"name\":\"se/decision4\"}");
        settle();
        assertEquals(2, created.size());
        assertEquals(State.STARTED, shadowOf(created.get(1)).getState());
        assertFalse(created.get(1).isLooping());
    }
}
