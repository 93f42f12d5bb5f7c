package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;

/**
 * The app's own name and art, shown when no track has any.
 */
final class Titles {
    private Titles() {
    }

    /**
     * @return the name that goes with the default art: the app's label
     */
    static String fallbackName(Context context, int defaultArtResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static int defaultArt(Context context) {
        return R.drawable.default_art;
    }
}
