/*
 * Chooses the screen after startup by comparing the locally agreed terms version with the version
 * returned by an asynchronous check service, then opens either the terms web view or the app top
 * flow, which can first detour to an opening movie or a popup banner. State lives in two static
 * fields, and firstLogin is assigned only in the constructor, so the movie branch runs only if an
 * instance was built before transitionAgreement. Every branch finishes the calling activity after
 * starting the next screen.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.makai.AgreementWebviewActivity;
import com.renralia.joshige.makai.AppTopActivity;
import com.renralia.joshige.makai.BaseActivity;
import com.renralia.joshige.makai.PopupbannerActivity;
import com.renralia.joshige.makai.delegate.ActivityServiceDelegate;
import com.renralia.joshige.makai.movie.PlayMovieManager;
import com.renralia.joshige.makai.service.AgreementVersionCheckService;

import java.util.HashMap;

public class AppTopTransitionHelper {
	
	/** 同意済み規約バージョン */
	private static int agreementVersion = 0;
	
	/** 初回ログインフラグ */
	private static boolean firstLogin = false;

	/**
	 * コンストラクタ
	 */
	public AppTopTransitionHelper() {
		
		// 各種初期化処理の過程で設定されるメンバを生成、設定
		firstLogin = Preference.checkFirstLogin();
	}

	/**
	 * 規約バージョンを確認し、アプリトップ画面または規約画面へ遷移する。
	 * @param context アプリの実装Activity
	 */
	public static void transitionAgreement(final Activity context) {
		// Preferenceから同意済み規約バージョンを取得
		if (!Preference.getAgreementVersionCode().equals("")) {
			// The saved code is parsed only when non-empty; otherwise agreementVersion keeps its
			// previous value, which starts at 0.
			agreementVersion = Integer.parseInt(Preference.getAgreementVersionCode());
		}
		
		AgreementVersionCheckService service = new AgreementVersionCheckService();
		
		service.execute(new ActivityServiceDelegate<HashMap<String, Integer>>() {
			@Override
			public void onCompleted(HashMap<String, Integer> result) {
				// Goes to the top only when the server version is non-zero and not above the
				// agreed one; e.g. agreed 3 with server 3 goes to the top, while server 4 or 0
				// shows the terms.
				if (agreementVersion >= result.get("version")
						&& result.get("version") != 0) {
					transitionAppTop(context);
				} else {
					Intent intent = new Intent(context, AgreementWebviewActivity.class);
					context.startActivity(intent);
					context.finish();
				}
			}
		});
		
	}
	
	/**
	 * アプリトップ画面へ遷移を試行する。
	 * @param context アプリの実装Activity
	 */
	private static void transitionAppTop(Activity context) {
		// 初回ログインチェック
		if (firstLogin) {
			// opening movie 再生
			PlayMovieManager playMovieManager = new PlayMovieManager(context, true);
			playMovieManager.playMovie(MovieType.OPENING_MOVIE.resourceId(), false);
			context.finish();
			return;
		}
		
		if (!Preference.getPopupIds().equals("")) {
			// ポップアップバナー画面
			BaseActivity.urlMode = BaseActivity.TopUrlMode.None;
			Intent intent = new Intent(context, PopupbannerActivity.class);
			intent.putExtra("activity_name", "attention");
			context.startActivity(intent);
			context.finish();
			return;
		}
		
		if (!Preference.getSavedAppSnsId().equals("")) {
			BaseActivity.isMember = true;
		}
		
		// アプリトップへ遷移
		Intent intent = new Intent(context, AppTopActivity.class);
		context.startActivity(intent);
		context.finish();
	}
}
