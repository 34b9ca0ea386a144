package com.renralia.joshige.makai.webapi;

import android.app.Activity;

import com.renralia.joshige.makai.bgm.BgmPlayer;
import com.renralia.joshige.makai.bgm.SePlayer;

import org.json.JSONObject;

/**
 * Sound/BgmPlay {"name":"bgm/battle"}: plays the BGM, unless it is the one playing;
 * Sound/BgmFadeOutStop: fades the BGM out and stops it; Sound/SePlay {"name":"se/hit"}: plays the
 * effect. Names are given with their folder, as BgmPlayer.isPlaying compares the part after "/".
 */
public class SoundController extends WebServiceController {

    public SoundController(Activity activity, String action, String callbackId, JSONObject param) {
        super(activity, action, callbackId, param);
    }

    @Override
    public void run() {
        String name = param.optString("name");
        switch (action) {
            case "BgmPlay":
                if (!BgmPlayer.getInstance().isPlaying(name)) {
                    BgmPlayer.getInstance().startPlay(name);
                }
                break;
            case "BgmFadeOutStop":
                BgmPlayer.getInstance().fadeOutStop();
                break;
            case "SePlay":
                SePlayer.getInstance().startPlay(name);
                break;
            default:
                break;
        }
    }
}
