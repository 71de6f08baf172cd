package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work that may run in parallel, unlike GenericBackgroundThread,
 * which runs its jobs one at a time.
 */
public final class ThreadPoolManager {

    /**
     * A cached pool reuses idle threads and grows without limit; threads idle for 60 seconds are
     * dropped.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
