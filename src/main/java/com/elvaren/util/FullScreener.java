/*
 * Turns the window's fullscreen flag on or off, which hides or shows the status bar;
 * exitFullscreen is the shorthand for switching it off.
 */
package com.elvaren.util;

import android.view.Window;
import android.view.WindowManager;

public class FullScreener {

    public static void setFullscreen(Window window, boolean fullscreen) {
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void exitFullscreen(Window window) {
        setFullscreen(window, false);
    }
}
