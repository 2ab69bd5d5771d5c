/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Unique ids, increasing from a start taken from the clock, so ids differ between runs too.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
