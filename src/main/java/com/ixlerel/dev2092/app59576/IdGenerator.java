package com.ixlerel.dev2092.app59576;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes for PendingIntents.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    public static int next() {
        // Counts from 1 within one process, so codes repeat after a restart.
        return NEXT.getAndIncrement();
    }
}
