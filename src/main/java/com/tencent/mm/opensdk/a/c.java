package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

/**
 * Makes the reporter's sending threads: daemon threads, so a pending send never keeps the process alive.
 */
final class c implements ThreadFactory {
    private final b reporter;

    c(b reporter) {
        this.reporter = reporter;
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "MicroMsg.SDK.PayReport-" + reporter.hashCode());
        thread.setDaemon(true);
        return thread;
    }
}
