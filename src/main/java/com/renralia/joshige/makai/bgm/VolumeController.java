package com.renralia.joshige.makai.bgm;

import android.os.Handler;

/**
 * Fade-out of a SoundPlayer: every 25 ms the volume drops one step until it reaches 0, where the
 * player stops. Clearing needsFadeOut (a new sound starting) ends the fade where it is.
 */
public class VolumeController {

	static final long STEP_MILLIS = 25;
	private static final float STEP_VOLUME = 0.05f;

	private boolean needsFadeOut = false;
	/** フェード中の音量 */
	private float fVolume = 1.0f;

	public void setNeedsFadeOut(final boolean needsFadeOut) {
		this.needsFadeOut = needsFadeOut;
	}

	public void setFVolume(final float fVolume) {
		this.fVolume = fVolume;
	}

	/**
	 * One step of the fade; it posts itself on handler for the next step.
	 */
	public Runnable getFadeOutTask(final SoundPlayer player, final Handler handler) {
		return new Runnable() {
			@Override
			public void run() {
				if (!needsFadeOut) {
					return;
				}
				fVolume -= STEP_VOLUME;
				// Half a step absorbs float rounding, so 0.4 stops after 8 steps.
				if (fVolume < STEP_VOLUME / 2) {
					needsFadeOut = false;
					player.stopPlay();
					return;
				}
				player.setVolume(fVolume);
				handler.postDelayed(this, STEP_MILLIS);
			}
		};
	}
}
