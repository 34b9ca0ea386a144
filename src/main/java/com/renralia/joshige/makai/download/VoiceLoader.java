/*
 * Loader for the "voice" type, which selects the asset, save and download folder.
 */
package com.renralia.joshige.makai.download;

public class VoiceLoader extends ResourceLoader {

    public VoiceLoader(final String res) {
        super(res);
    }

    @Override
    public String getResourceType() {
        return "voice";
    }
}
