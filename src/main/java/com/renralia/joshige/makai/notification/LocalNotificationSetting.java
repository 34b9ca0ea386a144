/*
 * Lazily created singleton over a private preferences file that holds one notification flag.
 */
package com.renralia.joshige.makai.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.joshige.makai.App;

/**
 * ローカル通知の設定(初期値は有効)
 */
public class LocalNotificationSetting {

	private static final String NAME = "local_notification";
	private static final String VALID = "valid";

	private static LocalNotificationSetting instance;

	private final boolean valid;

	private LocalNotificationSetting() {
		// Read once. A missing key counts as enabled, and later changes to the file are not seen
		// by this instance.
		valid = prefs().getBoolean(VALID, true);
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized LocalNotificationSetting getInstance() {
		if (instance == null) {
			instance = new LocalNotificationSetting();
		}
		return instance;
	}

	/** 通知が有効か */
	public boolean isValid() {
		return valid;
	}

	/** 設定を保存する */
	public void saveAppSetting() {
		// Writes back the value read at construction. apply() saves asynchronously.
		prefs().edit().putBoolean(VALID, valid).apply();
	}

	private static SharedPreferences prefs() {
		return App.getInstance().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}
}
