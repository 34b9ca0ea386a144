package com.renralia.joshige.makai.download;

/**
 * Where a sound resource can be played from, in the order ResourceLoader looks: bundled in the
 * assets, saved by an earlier download, on the resource server (streamed), or nowhere.
 */
public enum DownloadResourceStatus {
    EMBEDDED,
    DOWNLOADED,
    NONE,
    NOT_FOUND
}
