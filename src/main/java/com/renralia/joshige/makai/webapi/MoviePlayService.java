/*
 * Handles the Play action of the Movie command: it registers itself with the game screen, plays
 * the opening movie, and answers the page with an empty JSON object once onCompletedPlayMovie is
 * called.
 */
package com.renralia.joshige.makai.webapi;

import android.app.Activity;

import com.renralia.joshige.makai.WebviewActivity;
import com.renralia.joshige.makai.movie.PlayMovieManager;
import com.renralia.joshige.makai.util.MovieType;

import org.json.JSONObject;

/**
 * Movie/Play: 動画を再生し、再生が終わったらページのコールバックに答える
 * (MoviePlayerActivityがWebviewActivityに登録されたこのインスタンスのonCompletedPlayMovieを呼ぶ)。
 */
public class MoviePlayService extends WebServiceController {

	public MoviePlayService(Activity activity, String action, String callbackId, JSONObject param) {
		super(activity, action, callbackId, param);
	}

	@Override
	public void run() {
		if (!"Play".equals(action)) {
			return;
		}
		((WebviewActivity) activity).setMoviePlayServiceInstance(this);
		new PlayMovieManager(activity, false).playMovie(MovieType.OPENING_MOVIE.resourceId(), true);
	}

	/** 再生完了 */
	public void onCompletedPlayMovie() {
		callback(new JSONObject());
	}
}
