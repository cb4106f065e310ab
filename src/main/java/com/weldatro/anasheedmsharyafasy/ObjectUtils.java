package com.weldatro.anasheedmsharyafasy;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
