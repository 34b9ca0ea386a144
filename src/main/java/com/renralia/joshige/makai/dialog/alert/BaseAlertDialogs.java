/*
 * Builds a titled alert with a single "OK" button and routes the tap to an overridable hook, so
 * subclasses only have to supply the text and the action.
 */
package com.renralia.joshige.makai.dialog.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * アラートダイアログの基底。タイトルとメッセージを出す閉じられないアラートで、そのままでは「OK」だけを持つ
 * (押すと閉じるだけ)。ボタンの動作が要るダイアログは onPositive を上書きする。
 */
public class BaseAlertDialogs {

	protected final Activity activity;
	private final String title;
	private final String message;
	private AlertDialog dialog;

	public BaseAlertDialogs(final Activity activity, final String title, final String message) {
		this.activity = activity;
		this.title = title;
		this.message = message;
	}

	/**
	 * Each call builds a new dialog and replaces the stored reference, so cancel() reaches only
	 * the most recently shown one.
	 */
	public void show() {
		dialog = new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The button closes the dialog in any case; this hook only adds work on
						// top of closing.
						onPositive();
					}
				})
				.create();
		dialog.show();
	}

	public void cancel() {
		// Calling cancel before show does nothing.
		if (dialog != null) {
			dialog.cancel();
		}
	}

	/** 「OK」押下時の処理 */
	protected void onPositive() {
	}
}
