package com.melvaro.suara.burung.kutilang.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests stay distinct.
 */
final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return NEXT.getAndIncrement();
    }
}
