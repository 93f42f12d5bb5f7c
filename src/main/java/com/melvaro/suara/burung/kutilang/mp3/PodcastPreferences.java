/*
 * Reports the player type from preferences; it always returns the streaming player, whatever the
 * context holds.
 */
package com.melvaro.suara.burung.kutilang.mp3;

import android.content.Context;

/**
 * The player's preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
