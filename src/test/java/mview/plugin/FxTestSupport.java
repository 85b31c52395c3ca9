package mview.plugin;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests and runs code on its thread.
 */
public class FxTestSupport {
    /**
     * Read and written only inside the synchronized startFx.
     */
    private static boolean started = false;

    public static synchronized void startFx() {
        if (started) return;
        try {
            // AWT's mouse event class is loaded before any AWT window shows: the AWT toolkit thread
            // loads it when the pointer enters a new window, and two threads loading it at once
            // deadlock.
            Class.forName("java.awt.event.MouseEvent");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Keeps the toolkit alive when a test closes its last window; otherwise later tests could
        // not run on it.
        Platform.setImplicitExit(false);
        try {
            // Throws IllegalStateException if the toolkit already runs, which counts as started.
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyRunning) {
        }
        started = true;
    }

    public static <T> T onFx(Callable<T> job) throws Exception {
        startFx();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // A job running past 30 s fails with TimeoutException. A job's own exception comes back
        // wrapped in ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }
}
