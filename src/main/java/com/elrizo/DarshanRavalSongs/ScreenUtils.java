/*
 * Reads the current orientation and display width from a context's resources.
 */
package com.elrizo.DarshanRavalSongs;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static int getScreenWidth(Context context) {
        // In pixels, for the current orientation, so the value changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
