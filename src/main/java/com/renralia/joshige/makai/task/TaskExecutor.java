package com.renralia.joshige.makai.task;

import android.os.AsyncTask;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.util.JsgCommonHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the app's background tasks on the thread pool, and makes their HTTP calls to the server.
 */
public class TaskExecutor {

    private static final int TIMEOUT = 10000;

    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /** A connection to url with the app's timeouts; the caller makes the call. */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Calls url with the app's user agent: a GET, or a form POST when postBody is not null. Returns
     * the body; a status other than 200 throws.
     */
    public static String request(String url, String postBody) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestProperty("User-Agent", new JsgCommonHelper(App.getInstance()).getUA());
        try {
            if (postBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(in, body);
                return body.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies in to its end into out. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
