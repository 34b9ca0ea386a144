/*
 * Sound effect player built on SoundPlayer: one instance loads effects through SeLoader from the
 * "se" asset list, plays each once without looping, and stops and releases the player on screen
 * off. It loosens the base rule so an effect already playing can be requested again.
 */
package com.renralia.joshige.makai.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.download.ResourceLoader;
import com.renralia.joshige.makai.download.SeLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class SePlayer extends SoundPlayer {	
	
	private static SePlayer instance = new SePlayer();
	private List<String> hasResourceList;
	/**
	 * Effect played by defaultSePlay.
	 */
	private final static String DEFAULT_APPLI_SE = "decision4";
	
	private SoundStatus soundStatus = new SoundStatus() {
		
		@Override
		public void onDisable() {
			instance.stopPlay();
		}
	};
	/**
	 * getInstanceで呼ぶことを想定
	 * コンストラクタを隠蔽
	 */
	private SePlayer() {
		if (hasResourceList == null) {
			AssetManager as = App.getInstance().getAssets();
			try {
				hasResourceList = Arrays.asList(as.list("se"));
			} catch (IOException e) {
			}
		}
	}
	
	/** 
	 * インスタンス保持
	 * @return　SePlayer
	 */
	public static SePlayer getInstance() {
		return instance;
	}

	@Override
	protected ResourceLoader getLoader(final String res) throws Exception
	{
		return new SeLoader(res);
	}

	@Override
	public List<String> getHasResourceList() {
		return hasResourceList;
	}

	@Override
	protected SoundStatus getSoundStatus()
	{
		return soundStatus;
	}
	
	@Override
	protected void setLooping() {
		if ( player != null){
			player.setLooping(false);
		}
	}
	
	public void defaultSePlay() {
		// Sets the stored volume, which is applied when the new player is created and stays at 0.8
		// for later effects.
		rewriteVolume( 0.8f) ;
		startPlay(DEFAULT_APPLI_SE);		
	}
	
	@Override
	protected boolean shouldPlay(final String resourceName) {
		// Drops the base check against the playing name, so the same effect can be requested again
		// while it plays.
		return ( ! resourceName.equals("")) && getSoundStatus().isPlayable();
	}
	
	@Override
	protected boolean checkPlayResource() {
		// True when the current resource name equals the name recorded after the last start and a
		// player has been started at least once.
		return getSoundResource().equals(getPreviousResourceName()) && isSeek;
	}
}
