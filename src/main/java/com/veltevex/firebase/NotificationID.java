package com.veltevex.firebase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A new notification id on every call.
 */
public class NotificationID {
    private static final AtomicInteger sNext = new AtomicInteger(1);

    public static int getID() {
        // The counter is incremented before it is returned, so ids run 2, 3, 4 and the count
        // restarts with each process.
        return sNext.incrementAndGet();
    }
}
