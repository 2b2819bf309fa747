/*
 * Wraps a task so that postWhenIdle posts it only when no earlier post is still pending. post
 * increments a shared counter, and the wrapper decrements it after the task has run.
 */
package com.pelvanor.filetransferapp.util;

import android.os.Handler;

public class CountedRunnable {
    private final Counter counter = new Counter();
    private final Runnable task;

    public CountedRunnable(Runnable task) {
        this.task = () -> {
            task.run();
            counter.decrement();
        };
    }

    public void post(Handler handler) {
        counter.increment();
        handler.post(task);
    }

    public void postWhenIdle(Handler handler) {
        if (!(counter.getCount() > 0)) {
            post(handler);
        }
    }
}
