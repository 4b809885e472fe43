/*
 * Stand-in for the maker's org.jfrog.common library, which is not taken from a registry: only the
 * member that this project calls.
 */
package org.jfrog.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutionUtils {
    private static final Logger log = LoggerFactory.getLogger(ExecutionUtils.class);
    private static final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "execution-utils");
        thread.setDaemon(true);
        return thread;
    });

    private ExecutionUtils() {
    }

    /**
     * Runs the task on a pool thread, off the caller's thread, and logs what it throws.
     */
    public static void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Exception e) {
                log.error("Task failed", e);
            }
        });
    }
}
