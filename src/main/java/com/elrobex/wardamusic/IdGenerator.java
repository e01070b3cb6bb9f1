/*
 * Sequential positive ids from one process-wide atomic counter starting at 1, so concurrent
 * callers get distinct ids.
 */
package com.elrobex.wardamusic;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    // A new positive id on each call, unique within the process
    static int nextId() {
        return next.getAndIncrement();
    }
}
