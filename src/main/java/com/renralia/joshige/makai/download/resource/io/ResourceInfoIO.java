package com.renralia.joshige.makai.download.resource.io;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.task.TaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Saves a downloaded resource as its partial file (&lt;save path&gt;.part) and renames it to the save
 * path only when complete, so a cut-off download never looks saved.
 */
public class ResourceInfoIO {

    private static final String PARTIAL = ".part";

    /**
     * Downloads url to savePath (a background thread's call). On failure the partial file is
     * removed and the error thrown.
     */
    public static void save(final String url, final String savePath) throws IOException {
        File partial = new File(savePath + PARTIAL);
        partial.getParentFile().mkdirs();
        HttpURLConnection connection = TaskExecutor.open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                TaskExecutor.copy(in, out);
            }
            // Fails when remove() took the partial file away meanwhile (the app was left).
            if (!partial.renameTo(new File(savePath))) {
                throw new IOException("not saved: " + savePath);
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Deletes the partial files an unfinished download left in the type folders of the app's files
     * folder.
     */
    public static void remove() {
        File[] folders = App.getInstance().getFilesDir().listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            File[] files = folder.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(PARTIAL)) {
                    files[i].delete();
                }
            }
        }
    }
}
