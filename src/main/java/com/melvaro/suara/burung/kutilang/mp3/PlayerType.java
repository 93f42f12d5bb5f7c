package com.melvaro.suara.burung.kutilang.mp3;

/**
 * How the player takes its tracks. The player streams them.
 */
public enum PlayerType {
    STREAM
}
