package com.valvano.smartframe.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background work on a shared pool that grows on demand and reuses idle threads.
 */
public class ThreadPoolUtil {

    /**
     * Unbounded: a task with no idle thread gets a new one, and idle threads end after 60 seconds.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
