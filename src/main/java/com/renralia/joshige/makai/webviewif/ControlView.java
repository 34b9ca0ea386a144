/*
 * Contract with paired calls to show and hide a lock view.
 */
package com.renralia.joshige.makai.webviewif;

public interface ControlView {
    void showLockView();
    void hideLockView();
}
