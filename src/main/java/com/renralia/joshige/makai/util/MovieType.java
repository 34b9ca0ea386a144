/*
 * Maps each movie the app can play to a raw resource ID, which resourceId() hands back unchanged.
 */
package com.renralia.joshige.makai.util;

import com.renralia.joshige.makai.R;

/**
 * アプリ内で再生する動画の種類
 */
public enum MovieType {
	/** オープニング動画 */
	OPENING_MOVIE(R.raw.opening_movie);

	private final int resourceId;

	MovieType(final int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * 動画のrawリソースIDを取得
	 * @return rawリソースID
	 */
	public int resourceId() {
		return resourceId;
	}
}
