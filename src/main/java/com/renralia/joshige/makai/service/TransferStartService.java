/*
 * Starts WebviewActivity from the held activity with a plain intent, then finishes that activity.
 */
package com.renralia.joshige.makai.service;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.makai.WebviewActivity;

/**
 * 引き継ぎ開始処理。AppTopActivityが設定した引き継ぎモード(urlMode, transfer)のままゲーム画面を開き、
 * タイトル画面を閉じる。
 */
public class TransferStartService {

	private final Activity activity;

	public TransferStartService(final Activity activity) {
		this.activity = activity;
	}

	public void execute() {
		activity.startActivity(new Intent(activity, WebviewActivity.class));
		// Finishing after the start takes the calling screen off the back stack.
		activity.finish();
	}
}
