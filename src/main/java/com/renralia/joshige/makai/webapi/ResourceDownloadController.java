/*
 * Handles the Download action of the Resource command. Each name picks a loader by its folder, and
 * ResourceInfoIO.save moves the data from the loader's download path to its save path inside a
 * background task. The progress layout is shown before the task starts and gets a percentage after
 * each name. It is hidden before the page receives the names that were saved and the names that
 * failed. A missing resources array runs the task on an empty list.
 */
package com.renralia.joshige.makai.webapi;

import android.app.Activity;
import android.os.AsyncTask;

import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.download.BgmLoader;
import com.renralia.joshige.makai.download.ResourceLoader;
import com.renralia.joshige.makai.download.SeLoader;
import com.renralia.joshige.makai.download.VoiceLoader;
import com.renralia.joshige.makai.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.makai.task.TaskExecutor;
import com.renralia.joshige.makai.util.DownloadProgressHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Resource/Download {"resources":["bgm/battle","se/hit","voice/v01"]} (the folder names the type):
 * saves each to its save path off the main thread while the download progress shows and counts up
 * per file, then hides it and answers {"saved":[...],"failed":[...]}.
 */
public class ResourceDownloadController extends WebServiceController {

    public ResourceDownloadController(Activity activity, String action, String callbackId, JSONObject param) {
        super(activity, action, callbackId, param);
    }

    @Override
    public void run() {
        if (!"Download".equals(action)) {
            return;
        }
        JSONArray resources = param.optJSONArray("resources");
        // The game screen's own progress views, whatever screen was created after it.
        final DownloadProgressHelper progress = ((WebviewActivity) activity).downloadProgressHelper;
        progress.showProgressLayout();
        TaskExecutor.execute(new AsyncTask<JSONArray, Integer, JSONObject>() {
            @Override
            protected JSONObject doInBackground(JSONArray... params) {
                JSONArray list = params[0];
                JSONArray saved = new JSONArray();
                JSONArray failed = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    String res = list.optString(i);
                    try {
                        ResourceLoader loader = getLoader(res);
                        ResourceInfoIO.save(loader.getDownloadPath(), loader.getSavePath());
                        saved.put(res);
                    } catch (IOException e) {
                        failed.put(res);
                    }
                    // This reports the percent done after name i of n, rounded down: with three
                    // names the steps are 33, 66 and 100. An empty list never reaches this
                    // division.
                    publishProgress((i + 1) * 100 / list.length());
                }
                // The answer is built from a map, so both "saved" and "failed" are present even
                // when empty.
                Map<String, JSONArray> result = new HashMap<>();
                result.put("saved", saved);
                result.put("failed", failed);
                return new JSONObject(result);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                progress.updateProgressValues(values[0]);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                // onPostExecute runs on the main thread, so the layout is hidden before the page
                // is answered.
                progress.hideProgressLayout();
                callback(result);
            }
        }, resources == null ? new JSONArray() : resources);
    }

    private static ResourceLoader getLoader(final String res) throws IOException {
        // The folder is the text before the first "/", so "se/hit" gives "se". A name with no "/"
        // gives -1, which is clamped to 0; the empty folder then reaches default and throws.
        switch (res.substring(0, Math.max(res.indexOf('/'), 0))) {
            case "bgm":
                return new BgmLoader(res);
            case "se":
                return new SeLoader(res);
            case "voice":
                return new VoiceLoader(res);
            default:
                throw new IOException("unknown resource type: " + res);
        }
    }
}
