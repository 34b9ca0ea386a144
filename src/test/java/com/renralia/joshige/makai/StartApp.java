package com.renralia.joshige.makai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android's launcher would, under Robolectric, and prints each screen it opens
 * until it waits for the user. Run with the stand-in server up: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** How long nothing new may happen, in real milliseconds, before the app counts as waiting. */
    private static final long QUIET = 3000;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        ActivityController<? extends Activity> current = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET) {
            if (intent != null) {
                current = open(current, intent);
                quietSince = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("waiting for the user on " + current.get().getClass().getSimpleName());
    }

    /** Opens the screen the intent names, pausing and stopping the one before it as Android does. */
    private ActivityController<? extends Activity> open(ActivityController<? extends Activity> before,
            Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        if (name == null || !name.startsWith(BuildConfig.APPLICATION_ID)) {
            System.out.println("opens outside the app: " + intent);
            return before;
        }
        System.out.println("screen: " + name.substring(name.lastIndexOf('.') + 1));
        if (before != null) {
            before.pause();
        }
        ActivityController<? extends Activity> next =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        if (before != null) {
            before.stop();
            if (before.get().isFinishing()) {
                before.destroy();
            }
        }
        return next;
    }
}
