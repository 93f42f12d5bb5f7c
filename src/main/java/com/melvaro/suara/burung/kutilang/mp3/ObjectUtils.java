/*
 * Compares objects with equals; two nulls are equal, null and non-null are not.
 */
package com.melvaro.suara.burung.kutilang.mp3;

/**
 * Null-safe object comparison.
 */
final class ObjectUtils {
    private ObjectUtils() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
