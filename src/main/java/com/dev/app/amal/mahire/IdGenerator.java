/*
 * Keeps one atomic counter shared by all threads; next() increments it and returns the new value.
 */
package com.dev.app.amal.mahire;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique ints, used as PendingIntent request codes so that intents which
 * differ only in their extras are not merged.
 */
public final class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator()
    {
    }

    public static int next()
    {
        // The first call returns 1, and concurrent callers each get a different value.
        return lastId.incrementAndGet();
    }
}
