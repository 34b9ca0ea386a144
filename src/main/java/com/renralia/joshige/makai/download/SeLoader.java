/*
 * Loader for the "se" type, which selects the asset, save and download folder.
 */
package com.renralia.joshige.makai.download;

public class SeLoader extends ResourceLoader {

    public SeLoader(final String res) {
        super(res);
    }

    @Override
    public String getResourceType() {
        return "se";
    }
}
