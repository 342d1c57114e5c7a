/*
 * incrementAndGet is atomic, so concurrent callers never get the same code; codes start at 1,
 * restart with each process and turn negative after Integer.MAX_VALUE.
 */
package com.elmezo.Baqarasudaysibedon;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two pending intents of the
 * app replace each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
