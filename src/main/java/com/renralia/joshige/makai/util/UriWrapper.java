/*
 * Compares URLs after parsing them with Uri. containsPath checks that a URL lies under a base's
 * scheme, host, port and path prefix. isOutsideSite picks http(s) URLs whose host is neither of
 * the environment's two site hosts. Schemes and hosts compare case-insensitively, and null equals
 * only null.
 */
package com.renralia.joshige.makai.util;

import android.net.Uri;

import com.renralia.joshige.makai.App;

/**
 * URLの比較
 */
public class UriWrapper {

	/**
	 * urlのスキーム・ホスト・パスがbaseのもので始まるか(クエリは見ない)。どちらかがnullか空ならfalse
	 */
	public static boolean containsPath(String url, String base) {
		if (url == null || url.length() == 0 || base == null || base.length() == 0) {
			return false;
		}
		Uri target = Uri.parse(url);
		Uri prefix = Uri.parse(base);
		return same(target.getScheme(), prefix.getScheme())
				&& same(target.getHost(), prefix.getHost())
				&& target.getPort() == prefix.getPort()
				&& path(target).startsWith(path(prefix));
	}

	/**
	 * http(s)のurlで、ホストがサイトにもジョシゲにも属さないか(アプリ内では開かない外部サイト)
	 */
	public static boolean isOutsideSite(String url) {
		Uri target = Uri.parse(url);
		return ("http".equals(target.getScheme()) || "https".equals(target.getScheme()))
				&& !same(target.getHost(), Uri.parse(App.getEnvironmentHelper().getSiteUrl()).getHost())
				&& !same(target.getHost(), Uri.parse(App.getEnvironmentHelper().getJoshigeUrl()).getHost());
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	private static String path(Uri uri) {
		return uri.getPath() == null ? "" : uri.getPath();
	}
}
