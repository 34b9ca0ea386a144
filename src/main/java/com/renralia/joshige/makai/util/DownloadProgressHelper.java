/*
 * Controls a full-screen loading overlay already present in the current activity's layout. The
 * constructor looks up the overlay views from App.getActivity() and sizes them from the 9:16 app
 * height that DisplayHelper computes. showProgressLayout resets the bar, blocks touches, fades the
 * overlay in and starts cycling ten background images every 100 ms on a Handler.
 * hideProgressLayout fades the overlay out and stops the cycling only when the fade ends.
 * updateProgressValues sets both the bar and the percentage text.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.R;

public class DownloadProgressHelper {
	/** ハンドラー */
	private Handler handler;
	/** ランナブル */
	private Runnable runnable;
	/** 読み込み中画面レイアウト */
	private RelativeLayout layout;
	/** フォント */
	private String customFont = "font/DF-KaKouMinCho-W5_1.ttf";
	/** プログレスバーパーセンテージ表示TextView */
	private TextView percentage;
	/** プログレスバー */
	private ProgressBar bar;
	/** プログレスバーメッセージTextView */
	private TextView message;
	/** 実行Activity */
	private Activity context;
	/** 背景画像 */
	private final int[] images = { R.drawable.location_01, R.drawable.location_02, R.drawable.location_03,
			R.drawable.location_04, R.drawable.location_05,
			R.drawable.location_06, R.drawable.location_07, R.drawable.location_08,
			R.drawable.location_09, R.drawable.location_10 };

	/** コンストラクター */
	public DownloadProgressHelper () {
		//現在のアクティビティ
		context = App.getActivity();

		// 読み込み中画面レイアウト
		layout = (RelativeLayout) context.findViewById(R.id.progressRelativeLayout);

		// プログレスバーのパーセンテージ
		percentage = (TextView) context.findViewById(R.id.progressPercentage);

		// プログレスバー
		bar = (ProgressBar) context.findViewById(R.id.progressView);

		// メッセージ
		message = (TextView) context.findViewById(R.id.progressMessage);

		// Sizes and fonts are applied once, at construction.
		resizeProgressLayout();
	}

	/** プログレスレイアウトの表示 */
	public void showProgressLayout() {
		// 件数を初期化しておく
		percentage.setText(R.string.progress_percentage);

		// 件数を初期化しておく
		bar.setProgress(0);

		// プログレスレイアウトをタッチ無効にしておく
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming every touch keeps taps from reaching the views under the overlay while
				// it is shown.
				return true;
			}
		});

		layout.setVisibility(View.VISIBLE);

		// フェード演出
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
		alphaAnimation.setDuration(350);

		layout.startAnimation(alphaAnimation);

		// A second show while images are already cycling does not start another cycle, because
		// startFrameAnimation checks its fields first.
		startFrameAnimation();
	}

	/** プログレスレイアウトの非表示 */
	public void hideProgressLayout() {
		// フェード演出
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(350);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Stopping and hiding wait for the fade-out to end, so the images keep cycling
				// while the overlay is still fading.
				stopFrameAnimation();

				layout.setVisibility(View.GONE);
			}
		});

		layout.startAnimation(alphaAnimation);
	}

	public boolean isProgressVisible() {
		// Stays true until the hide fade ends, because visibility becomes GONE only in
		// onAnimationEnd.
		return layout.getVisibility() == View.VISIBLE;
	}

	/**
	 * プログレスバーの進捗を反映
	 *
	 * @param ratio
	 *            進捗率(%記号なしの数値)
	 */
	public void updateProgressValues(int ratio) {

		bar.setProgress(ratio);
		// The ratio is shown exactly as given, e.g. 42 becomes "42%"; no range check is made here.
		String tmpRatio = String.valueOf(ratio) + "%";

		percentage.setText(tmpRatio);

	}


	/**
	 * プログレスレイアウトのサイズをユーザー端末の解像度に合わせて再定義する
	 **/
	private void resizeProgressLayout(){
		// All sizes below scale with the 9:16 app height rather than the raw display; e.g. with an
		// app height of 1920 px the percentage font is 48 px and its left margin is 877 px, after
		// truncation by the int cast.
		DisplayHelper displayHelper = new DisplayHelper(context);

		int fontSize;
		int topMargin;
		int leftMargin;
		int rightMargin;
		int bottomMargin;
		int width;
		LinearLayout.LayoutParams layoutParams;

		// ロード状況（実数値）のマージン、文字サイズ
		fontSize = (int) (displayHelper.getAppScreenHeight() * 0.025f);
		leftMargin = (int) (displayHelper.getAppScreenHeight() * 0.457f);
		topMargin = 0;	// bottom配置で設定のため、0固定
		rightMargin = 0; // bottom配置で設定のため、0固定
		bottomMargin = 0;	// bottom配置で設定のため、0固定

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
		layoutParams.gravity = Gravity.BOTTOM;

		percentage.setLayoutParams(layoutParams);
		Typeface tf = Typeface.createFromAsset(context.getAssets(), customFont);
		percentage.setTypeface(tf);
		percentage.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

		// ロードバーの幅、マージン
		width = (int) (displayHelper.getAppScreenHeight() * 0.5f);
		leftMargin = (int) (displayHelper.getAppScreenHeight() * 0.023f);
		topMargin = (int) (displayHelper.getAppScreenHeight() * 0.028f);
		rightMargin = 0;	// 0固定
		bottomMargin = 0;	// 0固定

		layoutParams = new LinearLayout.LayoutParams( width
				, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

		bar.setLayoutParams(layoutParams);

		// フキダシのマージン位置、文字サイズを設定
		fontSize = (int) (displayHelper.getAppScreenHeight() * 0.025f);
		topMargin = (int) (displayHelper.getAppScreenHeight() * 0.042f);
		leftMargin = 0; // 0固定
		rightMargin = 0; // 0固定
		bottomMargin = 0;	// 0固定

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

		message.setLayoutParams(layoutParams);
		tf = Typeface.createFromAsset(context.getAssets(), customFont);
		message.setTypeface(tf);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
	}

	/** 背景画像のアニメーション */
	private void startFrameAnimation() {
		// If either field is set, the cycle is already running, so a repeated start does not post
		// a second chain of callbacks.
		if (handler != null || runnable != null) {
			return;
		}

		handler = new Handler();
		runnable = new Runnable() {
			int count = 0;
			final int imagesSize = images.length - 1;

			@Override
			public void run() {
				layout.setBackgroundResource(images[count]);
				// Reposting before advancing keeps the cycle alive; count wraps from 9 back to 0,
				// so the ten images repeat once per second.
				handler.postDelayed(this, 100);

				if (imagesSize < ++count)
					count = 0;
			}
		};

		handler.post(runnable);
	}

	/** フレームアニメーションを停止する. */
	private void stopFrameAnimation() {
		if (handler == null || runnable == null)
			return;

		// Removing the pending callback breaks the repost chain, and nulling both fields lets a
		// later startFrameAnimation run again.
		handler.removeCallbacks(runnable);
		handler = null;
		runnable = null;
	}
}
