/*
 * Classifies the current page URL into one of three footer kinds and remembers the last result for
 * later lookups.
 */
package com.renralia.joshige.makai.footer;

import android.graphics.Color;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.util.UriWrapper;

/**
 * フッターの種類: 表示中ページのURLから決まる(データ引継ぎページ、その他のジョシゲページ、それ以外)。
 * 種類ごとにフッターバーの背景色が変わる。
 */
public enum FooterType {
	/** データ引継ぎ */
	TRANSFER(Color.rgb(0x1B, 0x5E, 0x20)),
	/** その他(ゲーム) */
	ETC(Color.BLACK),
	/** ジョシゲ */
	JSG(Color.rgb(0x26, 0x32, 0x38));

	/**
	 * Shared by all callers and starts as ETC until a URL is set.
	 */
	private static FooterType footerType = ETC;

	final int color;

	FooterType(int color) {
		this.color = color;
	}

	/** URLからフッタータイプを設定する */
	public static void setFooterType(String url) {
		String joshigeUrl = App.getEnvironmentHelper().getJoshigeUrl();
		// The longer transfer path is tested first, so a URL that would match both tests gets
		// TRANSFER.
		if (UriWrapper.containsPath(url, joshigeUrl + "/transfer/")) {
			footerType = TRANSFER;
		} else if (UriWrapper.containsPath(url, joshigeUrl)) {
			footerType = JSG;
		} else {
			footerType = ETC;
		}
	}

	/** 最後に設定されたフッタータイプ */
	public static FooterType getFooterType() {
		return footerType;
	}
}
