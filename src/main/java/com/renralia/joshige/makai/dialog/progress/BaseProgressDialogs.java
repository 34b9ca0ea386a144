/*
 * Thin wrapper around a Dialog. Subclasses must assign dialog in their constructor, or every
 * method here throws.
 */
package com.renralia.joshige.makai.dialog.progress;

import android.app.Dialog;

/**
 * 進行中を示すダイアログの基底。サブクラスが表示するダイアログを作る。
 */
public abstract class BaseProgressDialogs {

	protected Dialog dialog;

	public void show() {
		dialog.show();
	}

	public void cancel() {
		dialog.cancel();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
