package com.selsaren.library.api;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the api tasks off the main thread, one at a time and in order within each queue.
 */
public class MainExecutor {

    public enum QueueType {DEFAULT, OTHER}

    private final Map<QueueType, ThreadPoolExecutor> queues = new EnumMap<>(QueueType.class);

    public MainExecutor() {
        for (QueueType type : QueueType.values()) {
            queues.put(type, new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()));
        }
    }

    public void execute(Runnable task) {
        execute(QueueType.DEFAULT, task);
    }

    public void execute(QueueType type, Runnable task) {
        queues.get(type).execute(task);
    }

    /**
     * Drops every task still waiting in the queues
     */
    public void clear() {
        for (ThreadPoolExecutor queue : queues.values()) {
            queue.getQueue().clear();
        }
    }
}
