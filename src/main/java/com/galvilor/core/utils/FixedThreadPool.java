/*
 * One process-wide pool of four threads; extra tasks wait in its queue, and nothing here shuts it
 * down.
 */
package com.galvilor.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FixedThreadPool {

    private static final FixedThreadPool INSTANCE = new FixedThreadPool();

    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    public static FixedThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
