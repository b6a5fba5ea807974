package com.tencent.mm.opensdk.a;

/**
 * Sends every event queued in the reporter.
 */
final class e implements Runnable {
    private final b reporter;

    e(b reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        b.access$800(reporter);
    }
}
