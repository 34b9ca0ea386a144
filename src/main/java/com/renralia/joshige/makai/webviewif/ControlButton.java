/*
 * Contract to query whether a given Button is enabled and to switch button states, with activate
 * and deactivate taking a boolean load flag.
 */
package com.renralia.joshige.makai.webviewif;

import android.widget.Button;

public interface ControlButton {
    boolean isButtonEnable(Button button);

    void activeButton(boolean isLoad);

    void nonActiveButton(boolean isLoad);

    void setLoadingButton();
}
