package com.renralia.joshige.makai.download;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.task.TaskExecutor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * One sound resource of a type ("bgm", "se", "voice"): bundled as assets/&lt;type&gt;/&lt;name&gt;.m4a,
 * saved as &lt;files&gt;/&lt;type&gt;/&lt;name&gt;.m4a, or on the server at &lt;resource URL&gt;&lt;type&gt;/&lt;name&gt;.m4a.
 * The name may come with a folder and an extension ("bgm/title", "title.m4a"): only the bare name
 * counts.
 */
public abstract class ResourceLoader {

    private static final String EXTENSION = ".m4a";

    private final String fileName;

    public ResourceLoader(final String res) {
        String name = res.substring(res.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        fileName = dot == -1 ? name : name.substring(0, dot);
    }

    public String getFileName() {
        return fileName;
    }

    public abstract String getResourceType();

    public String getSavePath() {
        return App.getInstance().getFilesDir() + "/" + getResourceType() + "/" + fileName + EXTENSION;
    }

    public String getDownloadPath() {
        return App.getEnvironmentHelper().getResourceUrl() + getResourceType() + "/" + fileName + EXTENSION;
    }

    /**
     * EMBEDDED when &lt;name&gt;.m4a is among the bundled names (null: none), DOWNLOADED when the saved
     * file exists, NONE when the server answers a HEAD request for it, else NOT_FOUND. The request
     * makes this a call for a background thread.
     */
    public DownloadResourceStatus getDownloadResourceStatus(final List<String> hasResourceList) throws IOException {
        if (hasResourceList != null && hasResourceList.contains(fileName + EXTENSION)) {
            return DownloadResourceStatus.EMBEDDED;
        }
        if (new File(getSavePath()).exists()) {
            return DownloadResourceStatus.DOWNLOADED;
        }
        HttpURLConnection connection = TaskExecutor.open(getDownloadPath());
        connection.setRequestMethod("HEAD");
        try {
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK
                    ? DownloadResourceStatus.NONE : DownloadResourceStatus.NOT_FOUND;
        } finally {
            connection.disconnect();
        }
    }
}
