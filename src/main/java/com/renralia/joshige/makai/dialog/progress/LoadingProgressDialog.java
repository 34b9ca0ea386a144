/*
 * Wraps an indeterminate spinner ProgressDialog that cannot be cancelled.
 */
package com.renralia.joshige.makai.dialog.progress;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 読み込み中のスピナー。タップや戻るボタンでは閉じない。
 */
public class LoadingProgressDialog extends BaseProgressDialogs {

	public LoadingProgressDialog(final Activity activity) {
		ProgressDialog progressDialog = new ProgressDialog(activity);
		// The spinner style shows activity without any progress amount.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		dialog = progressDialog;
	}
}
