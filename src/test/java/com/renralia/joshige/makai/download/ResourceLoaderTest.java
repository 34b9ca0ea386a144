/*
 * Checks how ResourceLoader subclasses build file names, local save paths and server download
 * paths. It also checks how getDownloadResourceStatus picks a status by looking at a bundled-name
 * list, the saved file and then the test server, in that order.
 */
package com.renralia.joshige.makai.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void namesDropFolderAndExtensionAndPathsFollowTheType() {
        String files = App.getInstance().getFilesDir().getPath();
        // The folder in "bgm/title" and the extension in "hit.m4a" are both dropped from the file
        // name.
        ResourceLoader bgm = new BgmLoader("bgm/title");
        ResourceLoader se = new SeLoader("hit.m4a");
        ResourceLoader voice = new VoiceLoader("v01");
        assertEquals("title", bgm.getFileName());
        assertEquals("hit", se.getFileName());
        // Save path is filesDir, then the type's folder, then the bare name plus ".m4a", whatever
        // folder or extension was passed.
        assertEquals(files + "/bgm/title.m4a", bgm.getSavePath());
        assertEquals(files + "/se/hit.m4a", se.getSavePath());
        assertEquals(files + "/voice/v01.m4a", voice.getSavePath());
        assertEquals("http://localhost:18080/resource/voice/v01.m4a", voice.getDownloadPath());
    }

    @Test
    public void statusIsBundledThenSavedThenOnServerThenNotFound() throws Exception {
        ResourceLoader loader = new SeLoader("se/order");
        File saved = new File(loader.getSavePath());
        File onServer = new File(TestSupport.server().files, "se/order.m4a");
        // One byte in both the saved copy and the test server's copy, so only the list and
        // deletions change the status below.
        for (File f : Arrays.asList(saved, onServer)) {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), new byte[] {1});
        }
        try {
            // Listed with its extension, the file counts as bundled even though a saved copy
            // exists, so the list is checked first.
            assertEquals(DownloadResourceStatus.EMBEDDED,
                    loader.getDownloadResourceStatus(Collections.singletonList("order.m4a")));
            // "order" without ".m4a" does not match, so the saved file gives DOWNLOADED.
            assertEquals(DownloadResourceStatus.DOWNLOADED,
                    loader.getDownloadResourceStatus(Collections.singletonList("order")));
            saved.delete();
            // No list and no saved file: the server is asked with a HEAD request, and its copy
            // gives NONE.
            assertEquals(DownloadResourceStatus.NONE, loader.getDownloadResourceStatus(null));
            assertTrue(TestSupport.server().requests.get(0).startsWith("HEAD /resource/se/order.m4a"));
            onServer.delete();
            assertEquals(DownloadResourceStatus.NOT_FOUND, loader.getDownloadResourceStatus(null));
        } finally {
            saved.delete();
            onServer.delete();
        }
    }
}
