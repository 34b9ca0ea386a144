package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 画面解像度に応じたサイズ変換を行う。 （アプリ画面サイズ、モーダル表示エリアサイズ変換もどき）
 * プログレス画面などのサイズを設定する際に必要。
 */
public class DisplayHelper {
	/** 実寸表示幅 */
	private float displayWidth;
	/** 実寸表示高さ */
	private float displayHeight;

	/** アプリ画面標準寸法（幅） */
	private final float wideWidth = 9;
	/** アプリ画面標準寸法（高さ） */
	private final float wideHeight = 16;

	/** 下部余剰 */
	private float bottomBlank = 0;
	/** 横部余剰 */
	private float sideBlank = 0;

	/** 変換後高さ（アプリ画面サイズ） */
	private float resizedHeight;
	/** 変換後幅（アプリ画面サイズ） */
	private float resizedWidth;

	/**
	 * コンストラクタ
	 * 変換後高さ、変換後幅を設定する。
	 *
	 * @param context アプリの実装Activity
	 **/
	public DisplayHelper(Activity context) {
		// 画面サイズの取得
		DisplayMetrics metrics = new DisplayMetrics();
		// Real metrics give the full panel size, including areas used by system bars.
		context.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		// 実寸表示幅高さ
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;

		// アプリ画面標準寸法の設定
		// 現状は規定サイズが 9 :16の場合のみと想定する。
		// 表示幅・表示高さのどちらに合わせるかを比率で判定し、画面サイズを調整する。
		if (this.isLargerThanWideRatio()) {
			// 表示高さに合わせ、9:16の比率で幅を設定する。
			resizedHeight = displayHeight;
			// Wider than 9:16: for 1200x1600 the width is 900 and the side blank is (1200-900)/2 =
			// 150 on each side.
			resizedWidth = (displayHeight * wideWidth) / wideHeight;

			// 最終的な横部の余剰値を算出する。
			sideBlank = (displayWidth - resizedWidth) * 0.5f;
		} else {
			// 表示幅に合わせ、9:16の比率で高さを設定する。
			resizedWidth = displayWidth;
			// Taller than 9:16: for 1080x2340 the height is 1920 and bottomBlank is (2340-1920)/2
			// = 210, which is half of the leftover height.
			resizedHeight = (displayWidth * wideHeight) / wideWidth;

			// 最終的な下部の余剰値を算出する。
			bottomBlank = (displayHeight - resizedHeight) * 0.5f;
		}
	}

	/**
	 * ユーザー端末の解像度情報からisLargerThanWideRatio判定を行う。
	 *
	 * @return true:幅広(9:16より横長)
	 * 		   false：縦長(9:16と同じまたはより縦長)
	 **/
	private boolean isLargerThanWideRatio() {
		// 9:16比率
		float wideAspectRatio = wideWidth / wideHeight;

		// 解像度からの幅高さ比率
		float userAspectRatio = displayWidth / displayHeight;

		// 9:16比率より解像度からの比率算出の方が大きい（幅広）
		if (wideAspectRatio < userAspectRatio) {
			// An exact 9:16 screen returns false, so it is fitted by width with a blank of 0.
			return true;
		}

		// 9:16比率より解像度からの比率算出の方が小さい(縦長）
		return false;
	}

	/**
	 * ユーザー端末の実寸幅を取得する
	 * @return ユーザー端末の実寸幅
	 **/
	public float getDisplayWidth(){
		return displayWidth;
	}

	/**
	 * ユーザー端末の実寸高さを取得する
	 * @return ユーザー端末の実寸高さ
	 **/
	public float getDisplayHeight(){
		return displayHeight;
	}

	/**
	 * アプリ画面の幅を取得する
	 * @return アプリ画面の幅
	 **/
	public float getAppScreenWidth(){
		return resizedWidth;
	}

	/**
	 * アプリ画面の高さを取得する
	 * @return アプリ画面の高さ
	 **/
	public float getAppScreenHeight(){
		return resizedHeight;
	}

	/**
	 * 下部の余剰を取得する
	 * @return 下部の余剰
	 **/
	public float getBottomBlank(){
		return bottomBlank;
	}

	/**
	 * 横部の余剰を取得する
	 * @return 横部の余剰
	 **/
	public float getSideBlank(){
		return sideBlank;
	}
}
