/*
 * getInstance is synchronized, so first calls made at the same time still create only one instance
 * and one thread. smRun only queues the work and returns without waiting for it.
 */
package com.melbevex.sdk.internal.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide single thread on which listener callbacks run, one at a time, in the order given.
 */
public class VoxExecutor {
    private static VoxExecutor instance;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static synchronized VoxExecutor getInstance() {
        if (instance == null) {
            instance = new VoxExecutor();
        }
        return instance;
    }

    public void smRun(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
