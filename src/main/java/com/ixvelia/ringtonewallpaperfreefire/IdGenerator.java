/*
 * Gives out increasing int request codes from one atomic counter, so concurrent callers never
 * receive the same value.
 */
package com.ixvelia.ringtonewallpaperfreefire;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call returns a new value, so two
 * PendingIntents never share a code and an older one with other extras is never returned. The
 * start value comes from the clock, so codes also differ from those of an earlier process.
 */
public final class IdGenerator
{
    /**
     * Seconds since the epoch, masked to the low 28 bits, so the start is non-negative and far
     * below Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextValue = new AtomicInteger((int) ((System.currentTimeMillis() / 1000L) & 0x0FFFFFFF));

    private IdGenerator()
    {
    }

    public static int nextId()
    {
        return nextValue.incrementAndGet();
    }
}
