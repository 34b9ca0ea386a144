package com.renralia.joshige.makai.delegate;

/**
 * A screen's service answers here, on the main thread.
 */
public interface ActivityServiceDelegate<T> {
    void onCompleted(T result);
}
