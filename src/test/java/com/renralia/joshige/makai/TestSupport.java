package com.renralia.joshige.makai;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.bgm.SePlayer;
import com.renralia.joshige.makai.bgm.VoicePlayer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import server.GameServer;

/**
 * Shared by the tests: the stand-in server (started once on the port strings.xml names), the app's
 * static state put back between tests, and waiting for work that answers on the main looper.
 */
public final class TestSupport {

    public static final int PORT = 18080;
    private static GameServer server;

    private TestSupport() {
    }

    public static synchronized GameServer server() {
        if (server == null) {
            try {
                File files = new File("target/server-files");
                files.mkdirs();
                server = new GameServer(PORT, files);
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** The server's state, the app's static flags and its players as a fresh start has them. */
    public static void reset() {
        server().reset();
        App.getEnvironmentHelper().setProduction();
        BaseActivity.isMember = false;
        BaseActivity.urlMode = BaseActivity.TopUrlMode.None;
        BaseActivity.transfer = false;
        AppTopActivity.isDisplayLock = false;
        WebviewActivity.startNotify = true;
        WebviewActivity.popupBannerActive = false;
        WebviewActivity.incompleteSettlementing = false;
        WebviewActivity.retryProcess = true;
        WebviewActivity.retryMessage = true;
        WebviewActivity.chargeErrorReponseCode = 0;
        WebviewActivity.chargeErrorMessage = "";
        stopPlayers();
        // Every sound the players open is a one-second clip (file descriptors cannot be registered ahead).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
    }

    /** The players are singletons: none may carry a player from one test into the next. */
    public static void stopPlayers() {
        BgmPlayer.getInstance().stopPlay();
        SePlayer.getInstance().stopPlay();
        VoicePlayer.getInstance().stopPlay();
    }

    public static void grantPermissions() {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            looper.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets posted and delayed work on the main looper run, as time passing would. */
    public static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
