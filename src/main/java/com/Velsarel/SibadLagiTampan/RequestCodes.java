/*
 * Keeps one counter for the whole process, so codes start at 1 and stay unique only within the
 * process and until the int wraps around.
 */
package com.Velsarel.SibadLagiTampan;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on each call, so that PendingIntents do not replace each other.
 */
public final class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes()
    {
    }

    public static int next()
    {
        // The counter is atomic, so threads calling at the same time still get distinct codes.
        return lastCode.incrementAndGet();
    }
}
