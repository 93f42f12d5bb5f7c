package com.melvaro.suara.burung.kutilang.mp3;

/**
 * A cache load waiting to run. The screen keeps none.
 */
final class PendingLoader {
}
