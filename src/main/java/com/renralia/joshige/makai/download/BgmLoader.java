/*
 * Loader for the "bgm" type, which selects the asset, save and download folder.
 */
package com.renralia.joshige.makai.download;

public class BgmLoader extends ResourceLoader {

    public BgmLoader(final String res) {
        super(res);
    }

    @Override
    public String getResourceType() {
        return "bgm";
    }
}
