/*
 * Stand-in for the ad network (not rebuilt): it shows no ad and leaves the container empty.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    static void resume() {
    }

    static void attach(Context context, LinearLayout adContainer) {
    }
}
