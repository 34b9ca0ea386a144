/*
 * Declares one callback, onNegative, for implementers to react to a negative choice.
 */
package com.renralia.joshige.makai.webviewif;

public interface ClickAlertButton {
    void onNegative();
}
