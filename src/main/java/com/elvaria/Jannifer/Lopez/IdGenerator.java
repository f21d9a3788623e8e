package com.elvaria.Jannifer.Lopez;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh PendingIntent request codes. Seeded from the clock, so codes differ after a process
 * restart too and an older PendingIntent with stale extras is not handed back.
 */
final class IdGenerator {
    private static final AtomicInteger NEXT =
            new AtomicInteger((int)(System.currentTimeMillis() & 0x3fffffff));

    static int next() {
        return NEXT.getAndIncrement();
    }
}
