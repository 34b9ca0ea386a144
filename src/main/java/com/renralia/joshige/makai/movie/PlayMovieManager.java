/*
 * Starts the movie player screen for a raw video resource, passing the playback options as intent
 * extras.
 */
package com.renralia.joshige.makai.movie;

import android.app.Activity;
import android.content.Intent;

import com.renralia.joshige.makai.MoviePlayerActivity;

/**
 * 動画再生画面(MoviePlayerActivity)を開く
 */
public class PlayMovieManager {

	private final Activity activity;
	/** 再生終了後にアプリトップ画面へ遷移するか(非会員起動) */
	private final boolean launchNonmember;

	/**
	 * コンストラクタ
	 * @param activity 呼び出し元Activity
	 * @param launchNonmember 非会員起動の場合true
	 */
	public PlayMovieManager(final Activity activity, final boolean launchNonmember) {
		this.activity = activity;
		this.launchNonmember = launchNonmember;
	}

	/**
	 * 動画を再生する。ローディングダイアログはコントローラーと一緒に表示する。
	 * @param resourceId 動画のrawリソースID
	 * @param visibleController コントローラーを表示する場合true
	 */
	public void playMovie(final int resourceId, final boolean visibleController) {
		Intent intent = new Intent(activity, MoviePlayerActivity.class);
		// Builds a resource URI from the package name and numeric raw ID, so the movie must ship
		// as a raw resource of this app.
		intent.putExtra("movie_path", "android.resource://" + activity.getPackageName() + "/" + resourceId);
		intent.putExtra("visible_controller", visibleController);
		// The loading dialog flag always equals the controller flag, so a movie without controls
		// shows no loading dialog either.
		intent.putExtra("visible_dialog", visibleController);
		intent.putExtra("launch_nonmember", launchNonmember);
		activity.startActivity(intent);
	}
}
