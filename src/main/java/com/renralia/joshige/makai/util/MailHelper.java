/*
 * Parses a mailto: URL with android.net.MailTo and hands its recipient, subject and body to a mail
 * app through ACTION_SENDTO.
 */
package com.renralia.joshige.makai.util;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

/**
 * ページのmailto:リンクをメールアプリで開く
 */
public class MailHelper {

	private final Activity activity;

	public MailHelper(Activity activity) {
		this.activity = activity;
	}

	/** mailto: URLかどうか */
	public boolean checkMailUrl(String url) {
		return MailTo.isMailTo(url);
	}

	/** 宛先・件名・本文を渡してメールアプリを開く */
	public void startMail(String url) {
		MailTo mailTo = MailTo.parse(url);
		// Only the recipient goes in the data URI, and subject and body go as extras, e.g.
		// "mailto:x?subject=Hi" yields data "mailto:x" and subject "Hi".
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(MailTo.MAILTO_SCHEME + mailTo.getTo()));
		intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
		intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
		activity.startActivity(intent);
	}
}
