/*
 * Resolves a resource by its name and type in the app's own package and returns its integer or
 * string value. getIdentifier gives 0 for an unknown name, and the lookup then throws
 * Resources.NotFoundException.
 */
package com.renralia.joshige.makai.util;

import android.content.res.Resources;

import com.renralia.joshige.makai.App;

/**
 * 名前でアプリのリソースを取得する
 */
public class ResGetter {

	public static int getInteger(String name) {
		return resources().getInteger(id(name, "integer"));
	}

	public static String getStr(String name) {
		return resources().getString(id(name, "string"));
	}

	private static Resources resources() {
		return App.getInstance().getResources();
	}

	private static int id(String name, String type) {
		return resources().getIdentifier(name, type, App.getInstance().getPackageName());
	}
}
