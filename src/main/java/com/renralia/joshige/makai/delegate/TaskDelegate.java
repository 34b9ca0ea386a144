package com.renralia.joshige.makai.delegate;

/**
 * A background task answers here, on the main thread.
 */
public interface TaskDelegate<T> {
    void onCompleted(T result);
}
