package com.melvaro.suara.burung.kutilang.mp3;

final class StorageChecker {
    static boolean isAvailable() { return false; }
}
