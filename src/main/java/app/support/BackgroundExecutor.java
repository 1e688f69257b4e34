package app.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "background");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the task on one shared background thread, in the order posted.
     */
    public static void post(Runnable task) {
        executor.execute(task);
    }
}
