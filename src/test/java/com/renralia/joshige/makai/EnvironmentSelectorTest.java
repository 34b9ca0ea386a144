/*
 * Checks, under Robolectric, that the logo screen shows a four-item environment selector only when
 * the debug_flag string resource is "1", and that each item applies the same four values as the
 * matching EnvironmentHelper setter. The setters array and values() work as a pair: a setter is
 * run to record the expected values, then a different setter is run, so the click must change them
 * back. Each run starts from TestSupport.reset(), and startup is confirmed to continue by waiting
 * for the version-check request on the fake server.
 */
package com.renralia.joshige.makai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.renralia.joshige.makai.util.EnvironmentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Issue 3 job 3, for the debug variant (mvn -Pdebug test -Dtest=EnvironmentSelectorTest): the logo
 * waits for an environment choice and each item sets EnvironmentHelper. With the release resources:
 * no selector, production.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentSelectorTest {

    /**
     * Fetched once from App; every setter and selector click changes this one shared instance, so
     * values() reads whatever was applied last.
     */
    private final EnvironmentHelper environment = App.getEnvironmentHelper();
    /**
     * Index i must match item i of the selector, since the test clicks item i and expects the
     * values that setters[i] produced.
     */
    private final Runnable[] setters = {environment::setProduction, environment::setStaging,
            environment::setTest, environment::setJoshigePreTest};

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private String[] values() {
        return new String[] {environment.getAppId(), environment.getSiteUrl(), environment.getJoshigeUrl(),
                environment.getResourceUrl()};
    }

    /** Startup went on: the version check reached the server under this environment. */
    private void waitForVersionCheck() {
        // Builds the request prefix from the path of the current joshige URL, so the match follows
        // the chosen environment; a URL whose path is /joshige gives "GET
        // /joshige/api/app_version".
        String path = "GET " + Uri.parse(environment.getJoshigeUrl()).getPath() + "/api/app_version";
        TestSupport.waitFor(() -> TestSupport.server().requests.stream().anyMatch(r -> r.startsWith(path)));
    }

    @Test
    public void logoChoosesTheEnvironmentOnlyInDebugBuilds() {
        // The flag is a string resource, so which branch runs depends on the resources of the
        // variant under test.
        if (App.getInstance().getString(R.string.debug_flag).equals("1")) {
            for (int item = 0; item < setters.length; item++) {
                setters[item].run();
                String[] expected = values();
                // Switches to the next setter, wrapping by modulo so item 3 switches to index 0;
                // without this the assertion after the click would pass even if the click did
                // nothing.
                setters[(item + 1) % setters.length].run();
                // Clears recorded requests so the size check below only sees requests made after
                // the logo screen starts.
                TestSupport.server().requests.clear();

                Robolectric.buildActivity(LogoActivity.class).setup();
                // After 500 ms the next lines expect a dialog and still no server request, showing
                // that startup holds until an item is chosen.
                TestSupport.runFor(500);
                ShadowAlertDialog selector = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                assertEquals(4, selector.getItems().length);
                assertEquals(0, TestSupport.server().requests.size());

                selector.clickOnItem(item);
                assertArrayEquals(expected, values());
                waitForVersionCheck();
            }
        } else {
            // Staging is set first, so the release branch proves the URL ends up equal to the
            // joshige_url resource rather than keeping the earlier choice.
            environment.setStaging();
            Robolectric.buildActivity(LogoActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(App.getInstance().getString(R.string.joshige_url), environment.getJoshigeUrl());
            waitForVersionCheck();
        }
    }
}
