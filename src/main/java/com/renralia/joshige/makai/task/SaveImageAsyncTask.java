/*
 * Downloads the image at url on the thread pool into the public Pictures directory, naming it
 * after the URL's last path segment. Back on the main thread, it registers the file with the media
 * scanner and shows a success toast, or shows a failure toast when the result is null.
 */
package com.renralia.joshige.makai.task;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像をダウンロードして端末のピクチャフォルダへ保存し、結果をトーストで知らせる
 */
public class SaveImageAsyncTask extends AsyncTask<Void, Void, File> {

	private final Activity activity;
	private final String url;

	public SaveImageAsyncTask(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	public void execute() {
		TaskExecutor.execute(this);
	}

	@Override
	protected File doInBackground(Void... params) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Any status other than 200 counts as a failure, and no file is written.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				dir.mkdirs();
				// The name is the last path segment without the query, e.g. ".../img/a.png?x=1"
				// gives "a.png"; an existing file with that name is overwritten.
				File file = new File(dir, Uri.parse(url).getLastPathSegment());
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					TaskExecutor.copy(in, out);
				}
				return file;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		if (file != null) {
			// ギャラリーに表示されるよう登録する
			MediaScannerConnection.scanFile(activity, new String[] { file.getPath() }, null, null);
			Toast.makeText(activity, "画像を保存しました。", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "画像を保存できませんでした。", Toast.LENGTH_SHORT).show();
		}
	}
}
