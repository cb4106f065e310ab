package com.weldatro.anasheedmsharyafasy;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    /**
     * A code no earlier call returned, so each PendingIntent made with it stays distinct.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
