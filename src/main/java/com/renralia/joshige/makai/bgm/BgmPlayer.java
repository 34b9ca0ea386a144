/*
 * Background music player built on SoundPlayer: one eagerly created instance loads tracks through
 * BgmLoader, loops them, and pauses rather than releases the player when the screen turns off. The
 * names in the "bgm" asset folder are listed once and handed to the loader when it works out where
 * a track comes from.
 */
package com.renralia.joshige.makai.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.makai.App;
import com.renralia.joshige.makai.download.BgmLoader;
import com.renralia.joshige.makai.download.ResourceLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class BgmPlayer extends SoundPlayer {

    private static BgmPlayer instance = new BgmPlayer();

    /**
     * Field initializers run before the constructor body; creating the status registers its
     * screen-off receiver.
     */
    private SoundStatus soundStatus = new SoundStatus() {

        @Override
        public void onDisable() {
            instance.pause();
        }
    };

    private List<String> hasResourceList;
    /**
     * getInstanceで呼ぶことを想定
     * コンストラクタを隠蔽
     */
    private BgmPlayer() {
        // hasResourceList stays null if listing the assets fails.
        if (hasResourceList == null) {
            AssetManager as = App.getInstance().getAssets();
            try {
                hasResourceList = Arrays.asList(as.list("bgm"));
            } catch (IOException e) {
            }
        }
    }

    /**
     * インスタンス保持
     */
    public static BgmPlayer getInstance() {
        return instance;
    }

    @Override
    protected ResourceLoader getLoader(final String res) throws Exception
    {
        return new BgmLoader(res);
    }

    @Override
    public List<String> getHasResourceList() {
        return hasResourceList;
    }

    @Override
    protected void setLooping() {
        if ( player != null ){
            player.setLooping(true);
        }
    }

    @Override
    protected SoundStatus getSoundStatus()
    {
        return soundStatus;
    }

    /**
     * Compares only the part after the last "/" with the playing name; "bgm/title" gives "title",
     * while a name without "/" gives "" and matches only when nothing is playing.
     */
    public boolean isPlaying( final String res ) {
        String fileName = "";
        final int point = res.lastIndexOf("/");
        if (point != -1) {
            fileName = res.substring(point + 1);
        }
        return playingResourceName.equals(fileName);
    }
}
