/*
 * Sends notification events to Crashlytics Answers as custom events with attributes copied from
 * the arguments; the two methods differ only in the event name and in whether a "type" attribute
 * is added.
 */
package com.renralia.joshige.makai.util;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersLog {
	
	static public void logLocalNotification(String type, String message, String from) {
		Answers.getInstance().logCustom(new CustomEvent("LocalNotification")
        .putCustomAttribute("type", type)
        .putCustomAttribute("message", message)
        .putCustomAttribute("from", from));
	}

	static public void logPushNotification(String message, String from) {
		Answers.getInstance().logCustom(new CustomEvent("PushNotification")
        .putCustomAttribute("message", message)
        .putCustomAttribute("from", from));
	}
}
