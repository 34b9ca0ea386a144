/*
 * Decides whether sound may play and reacts to the screen turning off. Playback is allowed only
 * while BaseActivity reports itself active, and each instance registers its own receiver with the
 * application for ACTION_SCREEN_OFF, which calls the subclass's onDisable.
 */
package com.renralia.joshige.makai.bgm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.BaseActivity;

public abstract class SoundStatus {
	
	public SoundStatus() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        App.getInstance().registerReceiver(new EventReceiver(), filter);
		
	}

	public boolean isPlayable() {
		return BaseActivity.isMe();
	}
	/**
	 * 画面が閉じた際の処理
	 */
	public abstract void onDisable();
	
	private class EventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            // The filter holds only the screen-off action; the check still guards against any
            // other intent reaching the receiver.
            if (i.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                onDisable();
            }
        }
    }
}
