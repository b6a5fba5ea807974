package com.tencent.mm.opensdk.a;

import java.util.List;

/**
 * Sends one batch of urgent events.
 */
final class d implements Runnable {
    private final List<f> events;

    d(b reporter, List<f> events) {
        this.events = events;
    }

    @Override
    public void run() {
        b.access$900(events);
    }
}
