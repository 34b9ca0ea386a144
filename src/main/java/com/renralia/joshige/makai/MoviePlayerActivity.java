/*
 * Plays the video named by the movie_path extra in a VideoView on a translucent window, with
 * optional controls and loading dialog chosen by other extras. The prepared listener closes the
 * dialog and starts playback. On completion, a non-member launch opens AppTopActivity, while other
 * launches notify the MoviePlayService held by WebviewActivity and clear it; both then finish.
 * onPause saves the playback position that onResume seeks back to, and onResume also pauses the
 * BGM and clears WebviewActivity.startNotify.
 */
package com.renralia.joshige.makai;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.dialog.progress.LoadingProgressDialog;
import com.renralia.joshige.makai.webapi.MoviePlayService;

/**
 * 動画再生アクティビティ
 */
public class MoviePlayerActivity extends BaseActivity {

	// ビデオビュー
	VideoView video;
	// 再生時間
	private int currentPosition;
	// ビューローディング用プログレスダイアログ
    private LoadingProgressDialog dialog = null;

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// 背景透過
		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		setContentView(R.layout.activity_movieplayer);

		// 背景
		RelativeLayout moviePlayerLayout = (RelativeLayout)this.findViewById(R.id.moviePlayer);
		moviePlayerLayout.setBackgroundResource(R.drawable.bg_common);
		// ビデオ
		video = (VideoView)findViewById(R.id.videoView);

		// インテントからパス取得
		Intent intent = getIntent();
		// パス取得
		String movieFilePath = intent.getStringExtra("movie_path");
		// コントローラー表示判定
		boolean visibleController = intent.getBooleanExtra("visible_controller", false);
		// ダイアログ表示判定
		boolean visibleLoadingDialog = intent.getBooleanExtra("visible_dialog", false);
		// 非会員起動の判定
		final boolean launchNonmember = intent.getBooleanExtra("launch_nonmember", false);

		// 再生するビデオをURIに変換
		Uri pathToVideo = Uri.parse(movieFilePath);
		video.setVideoURI(pathToVideo);

		// コントロール表示
		if (visibleController || getString(R.string.debug_flag).equals("1")) {
			video.setMediaController(new MediaController(this));
		}

		// ローディングダイアログ表示
		if (visibleLoadingDialog) {
	        // The dialog reference is kept so cancelLoadingDialog can close it on prepare, error
	        // or destroy.
	        dialog = new LoadingProgressDialog(this);
	        dialog.show();
		}

		// 読み込み完了時に呼ばれる処理を登録
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// ローディングダイアログを消して再生開始
				cancelLoadingDialog();
				mp.start();
			}
		});

		// 再生完了時に呼ばれる処理を登録
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// ここで次の画面起動を指示
				if (launchNonmember) {
            		// 再生終了後にアプリトップ画面へ遷移
            		Intent intent = new Intent(MoviePlayerActivity.this, AppTopActivity.class);
            		startActivity(intent);
				} else {
					// 再生完了を通知
		            MoviePlayService service = WebviewActivity.getInstance().getMoviePlayServiceInstance();
		            if (service != null) {
		                // The service is fetched at completion time and may be null, for instance
		                // after the error listener cleared it.
		                service.onCompletedPlayMovie();
		            }

		            // インスタンスを破棄
		            WebviewActivity.getInstance().setMoviePlayServiceInstance(null);
				}
				// このActivityを終わらせる
				finish();
			}
		});

		// 再生異常時に呼ばれる処理を登録
		video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
			    cancelLoadingDialog();
			    if (!launchNonmember) {
			        // MoviePlayServiceインスタンスを破棄する
			        WebviewActivity.getInstance().setMoviePlayServiceInstance(null);
			    }
				// Returning false leaves the error to the default handling, which per
				// MediaPlayer's contract ends in the completion listener.
				return false;
			}
		});
	}

	@Override
	public void onPause(){
		super.onPause();

		// 動画再生時点の時間を保持
		currentPosition = video.getCurrentPosition();
		// 動画を停止する
		video.pause();
	}

	@Override
	public void onResume(){
		// seekTo and start run on every resume, including the first, where currentPosition is
		// still 0, so playback begins at the start.
		super.onResume();

		// 一時ストップした場所へシークする
		video.seekTo(currentPosition);
		video.start();
		// BGMを一時停止
		BgmPlayer.getInstance().pause();

		//webviewのリロード禁止

		WebviewActivity.startNotify = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelLoadingDialog();
	}

	@Override
	public void onBackPressed() {
	    /* do nothing.
	     * 画面を戻らないようにする
	     */
	}

	/**
	 * Cancels the dialog only if it is showing, then drops the reference, so later calls from
	 * onError or onDestroy do nothing.
	 */
	private void cancelLoadingDialog() {
	    if (dialog != null) {
	        if (dialog.isShowing()) {
	            dialog.cancel();
	        }
	        dialog = null;
	    }
	}
}
