/*
 * Plays voice clips once each through the shared SoundPlayer machinery, picking one clip at random
 * from the names listed under a key in an asset JSON file. It is a singleton. The constructor
 * records which voice files are bundled in the assets. The overridden hooks resolve a clip name to
 * the "voice" type, pause playback when sound is disabled, and switch looping off.
 */
package com.renralia.joshige.makai.bgm;

import android.content.res.AssetManager;
import android.util.Log;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.download.ResourceLoader;
import com.renralia.joshige.makai.download.VoiceLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

/**
 * Voice clips, played once each. Like BgmPlayer, it pauses on screen off.
 */
public class VoicePlayer extends SoundPlayer {

	/** ボイスの一覧: キー → ボイス名の配列 */
	private static final String VOICE_LIST = "voice/voice_list.json";

	/**
	 * Created eagerly when the class loads, so the constructor's asset listing runs once, before
	 * any getInstance call returns.
	 */
	private static VoicePlayer instance = new VoicePlayer();

	/**
	 * Pauses the single shared player whenever sound is turned off.
	 */
	private SoundStatus soundStatus = new SoundStatus() {

		@Override
		public void onDisable() {
			instance.pause();
		}
	};

	/**
	 * Names of the files directly under assets/voice. It stays null if the listing fails, and
	 * ResourceLoader then treats no clip as bundled.
	 */
	private List<String> hasResourceList;

	private final Random random = new Random();

	/**
	 * getInstanceで呼ぶことを想定
	 * コンストラクタを隠蔽
	 */
	private VoicePlayer() {
		AssetManager as = App.getInstance().getAssets();
		try {
			hasResourceList = Arrays.asList(as.list("voice"));
		} catch (IOException e) {
		}
	}

	/**
	 * インスタンス保持
	 */
	public static VoicePlayer getInstance() {
		return instance;
	}

	/**
	 * keyの一覧からランダムに選んだボイスを1つ再生する。一覧が読めなければ何もしない。
	 * @param key ボイス一覧のキー
	 */
	public void startRandomPlay(final String key) {
		// The list file is opened and parsed again on every call; nothing is cached.
		try (InputStream in = App.getInstance().getAssets().open(VOICE_LIST)) {
			// The "\\A" delimiter makes next() return the whole stream as one token. An empty file
			// makes it throw, which the catch below absorbs.
			String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			JSONArray voices = new JSONObject(json).getJSONArray(key);
			// nextInt(length) yields 0 to length-1, so with three names the index is 0, 1 or 2. An
			// empty array makes nextInt(0) throw, so nothing plays.
			startPlay(voices.getString(random.nextInt(voices.length())));
		} catch (Exception e) {
			Log.d("VoicePlayer", "no voice for " + key, e);
		}
	}

	@Override
	protected ResourceLoader getLoader(final String res) throws Exception {
		return new VoiceLoader(res);
	}

	@Override
	public List<String> getHasResourceList() {
		return hasResourceList;
	}

	@Override
	protected SoundStatus getSoundStatus() {
		return soundStatus;
	}

	@Override
	protected void setLooping() {
		// player is still null before any clip has been prepared.
		if (player != null) {
			player.setLooping(false);
		}
	}
}
