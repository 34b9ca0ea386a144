/*
 * Checks UriWrapper.containsPath: scheme, host and port must all match, and the path must start
 * with the base path. Queries are ignored.
 */
package com.renralia.joshige.makai.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UriWrapperTest {

    @Test
    public void containsPathComparesSchemeHostPortAndPathPrefixNotQueries() {
        String site = "http://localhost:18080/makai";
        assertTrue(UriWrapper.containsPath(site + "/mypage?app_id=makai", site));
        // The base's own query is ignored; only its path is compared as a prefix.
        assertTrue(UriWrapper.containsPath(site + "/transfer?app_id=makai&x=1", site + "/transfer?app_id=makai"));
        assertFalse(UriWrapper.containsPath("https://localhost:18080/makai/top", site));
        assertFalse(UriWrapper.containsPath("http://example.com:18080/makai/top", site));
        assertFalse(UriWrapper.containsPath("http://localhost:18081/makai/top", site));
        // The base path must be at the start of the path, not anywhere inside it.
        assertFalse(UriWrapper.containsPath("http://localhost:18080/staging/makai/top", site));
        // A null URL or an empty base gives false rather than an exception.
        assertFalse(UriWrapper.containsPath(null, site));
        assertFalse(UriWrapper.containsPath(site, ""));
    }
}
