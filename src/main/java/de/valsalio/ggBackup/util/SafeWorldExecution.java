package de.valsalio.ggBackup.util;

import de.valsalio.ggBackup.GgBackup;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * Runs world work, such as saving or switching auto-save, on the server's main thread for a caller on
 * a worker thread.
 */
public class SafeWorldExecution {

    private final GgBackup plugin;

    public SafeWorldExecution(GgBackup plugin) {
        this.plugin = plugin;
    }

    /**
     * On the main thread the task runs at once. From another thread it is handed to the main thread, and
     * the caller waits at most timeoutSeconds: a TimeoutException when the time runs out, the task's own
     * exception when it fails. While the plugin is disabled the task runs on the calling thread, since
     * onDisable blocks the main thread while it waits for the shutdown backup.
     */
    public void executeOnMainThread(Runnable task, long timeoutSeconds) throws Exception {
        if (Bukkit.isPrimaryThread() || !plugin.isEnabled()) {
            task.run();
            return;
        }

        CompletableFuture<Void> done = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });

        try {
            done.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }
}
