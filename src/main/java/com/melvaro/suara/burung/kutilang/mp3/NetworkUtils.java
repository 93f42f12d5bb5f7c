package com.melvaro.suara.burung.kutilang.mp3;

final class NetworkUtils {
    static boolean canAutoDownload() { return false; }
}
