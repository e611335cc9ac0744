/*
 * Writes a display cutout mode into window layout params, and the caller must apply those params
 * back to the window.
 */
package com.elvaren.activity;

import android.view.WindowManager;

public final class DisplayCutoutModeSetter {

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;

    }

}
