/*
 * Receives the install broadcast and forwards its context and intent unchanged to Adjust's
 * referrer receiver.
 */
package com.renralia.joshige.makai.adv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

public class InstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent) {
		new AdjustReferrerReceiver().onReceive(context, intent);
	}
}
