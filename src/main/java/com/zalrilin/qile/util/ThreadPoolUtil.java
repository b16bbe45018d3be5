package com.zalrilin.qile.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One shared pool for the shell's background work (network, memory log). */
public class ThreadPoolUtil {
    /**
     * Cached pool: threads are made as needed with no upper bound, and idle ones are reused.
     */
    private static final ExecutorService CACHED_POOL = Executors.newCachedThreadPool();

    public static ExecutorService threadCachedPool() {
        return CACHED_POOL;
    }
}
