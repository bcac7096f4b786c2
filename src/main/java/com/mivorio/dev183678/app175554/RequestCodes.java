package com.mivorio.dev183678.app175554;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents made from
 * equal intents do not replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
