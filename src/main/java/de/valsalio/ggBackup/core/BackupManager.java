/*
 * Runs backup profiles asynchronously on a small worker pool and tracks which ones are in
 * progress. Profiles are registered by name. executeBackup reserves the profile name, checks
 * server load and fires a cancellable pre event. It then hands the work to the engine on a worker
 * thread and fires a post event through the server scheduler. Two concurrent structures hold the
 * running state, and both are cleared when a run finishes or is refused. shutdown drains the pool
 * before stopping the engine.
 */
package de.valsalio.ggBackup.core;

import de.valsalio.ggBackup.GgBackup;
import de.valsalio.ggBackup.engine.BackupEngine;
import de.valsalio.ggBackup.event.BackupEvent;
import de.valsalio.ggBackup.profile.BackupProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;

public class BackupManager {
    
    private final GgBackup plugin;
    private final BackupEngine engine;
    private final Map<String, BackupProfile> profiles;
    private final ExecutorService executorService;
    /**
     * IDs of backups that passed every pre-check and are queued or running; its size is the active
     * count reported to callers.
     */
    private final Set<UUID> activeBackups;
    /**
     * Maps a profile name to the ID that reserved it, so a second request for the same name is
     * refused until the first run releases it.
     */
    private final ConcurrentHashMap<String, UUID> runningProfiles;
    
    public BackupManager(GgBackup plugin) {
        this.plugin = plugin;
        this.engine = new BackupEngine(plugin);
        this.profiles = new ConcurrentHashMap<>();
        
        int cores = Runtime.getRuntime().availableProcessors();
        // Half the cores, clamped to 2..4: 8 cores give 4, 2 cores give max(2, 1) = 2, and 32
        // cores give 4.
        int threadPoolSize = Math.min(4, Math.max(2, cores / 2));
        
        this.executorService = Executors.newFixedThreadPool(threadPoolSize, r -> {
            Thread thread = new Thread(r, "ggBackup-Worker");
            // Daemon workers do not keep the JVM alive; every worker has the same name and runs
            // one step below normal priority.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
        
        this.activeBackups = ConcurrentHashMap.newKeySet();
        this.runningProfiles = new ConcurrentHashMap<>();
    }
    
    public void registerProfile(BackupProfile profile) {
        // Keyed by the profile's name, so registering another profile with the same name replaces
        // the earlier one.
        this.profiles.put(profile.getName(), profile);
    }
    
    public Optional<BackupProfile> getProfile(String name) {
        return Optional.ofNullable(profiles.get(name));
    }
    
    public Collection<BackupProfile> getProfiles() {
        // Read-only view over the live map, so later registrations show through it.
        return Collections.unmodifiableCollection(profiles.values());
    }
    
    public CompletableFuture<BackupResult> executeBackup(BackupProfile profile) {
        UUID backupId = UUID.randomUUID();
        
        // The name is reserved before any check, which makes the check and the claim atomic
        // against concurrent calls; every early return below must remove the name again. A refused
        // duplicate still gets a fresh ID that is never tracked.
        UUID existingBackup = runningProfiles.putIfAbsent(profile.getName(), backupId);
        if (existingBackup != null) {
            return CompletableFuture.completedFuture(
                BackupResult.failure(backupId, "Backup already running for profile: " + profile.getName())
            );
        }
        
        String conditionCheck = checkBackupConditions();
        if (conditionCheck != null) {
            runningProfiles.remove(profile.getName());
            return CompletableFuture.completedFuture(
                BackupResult.failure(backupId, conditionCheck)
            );
        }
        
        activeBackups.add(backupId);
        
        BackupEvent.Pre preEvent = new BackupEvent.Pre(profile, backupId);
        // Fired on the calling thread before the work is queued, so listeners can still cancel it;
        // both tracking entries are released on cancellation.
        Bukkit.getPluginManager().callEvent(preEvent);
        if (preEvent.isCancelled()) {
            activeBackups.remove(backupId);
            runningProfiles.remove(profile.getName());
            return CompletableFuture.completedFuture(
                BackupResult.failure(backupId, "Backup cancelled by event")
            );
        }
        
        // Exceptions from the engine become a failure result, so the returned future completes
        // normally rather than exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                plugin.getLogger().info("Starting backup: " + profile.getName() + " [" + backupId + "]");
                
                BackupResult result = engine.performBackup(profile, backupId);
                
                // The post event is handed to the server scheduler instead of being fired from the
                // worker, and it is only scheduled when performBackup returns, not when it throws.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    BackupEvent.Post postEvent = new BackupEvent.Post(profile, backupId, result);
                    Bukkit.getPluginManager().callEvent(postEvent);
                });
                
                if (result.isSuccess()) {
                    plugin.getLogger().info("Backup completed successfully.");
                } else {
                    plugin.getLogger().warning("Backup failed: " + result.getErrorMessage());
                }
                
                return result;
                
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Backup execution failed", e);
                return BackupResult.failure(backupId, "Exception: " + e.getMessage());
            } finally {
                // Runs on success, failure and exception alike, so the profile can be started
                // again afterwards.
                activeBackups.remove(backupId);
                runningProfiles.remove(profile.getName());
            }
        }, executorService);
    }
    
    /**
     * Returns null when a backup may start, otherwise the reason, which executeBackup passes on as
     * the failure message.
     */
    private String checkBackupConditions() {
        double tps = getServerTPS();
        double minTps = plugin.getConfigManager().getMinTPS();
        if (tps < minTps) {
            // With a minimum of 18.0 and a reading of 17.26, the message is "TPS too low for
            // backup: 17.3 < 18.0".
            String msg = "TPS too low for backup: " + String.format("%.1f", tps) + " < " + minTps;
            plugin.getLogger().warning(msg);
            return msg;
        }
        
        int maxPlayers = plugin.getConfigManager().getMaxPlayersForBackup();
        // A limit of zero or less, such as the config default of -1, disables the player check.
        if (maxPlayers > 0 && Bukkit.getOnlinePlayers().size() > maxPlayers) {
            String msg = "Too many players online for backup: " + Bukkit.getOnlinePlayers().size() + " > " + maxPlayers;
            plugin.getLogger().warning(msg);
            return msg;
        }
        
        return null;
    }
    
    private double getServerTPS() {
        try {
            // Reads the first value of the server's recentTps array through reflection. Any
            // failure yields 20.0, which passes the check unless the configured minimum is above
            // 20.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            double[] tps = (double[]) server.getClass().getField("recentTps").get(server);
            return tps[0];
        } catch (Exception e) {
            return 20.0;
        }
    }
    
    public int getActiveBackupCount() {
        return activeBackups.size();
    }
    
    public boolean isBackupRunning() {
        return !activeBackups.isEmpty();
    }
    
    public void shutdown() {
        plugin.getLogger().info("Shutting down backup manager...");
        
        executorService.shutdown();
        try {
            // Gives running backups up to 30 seconds, then interrupts them; the engine is stopped
            // only after the pool has ended or been forced.
            if (!executorService.awaitTermination(30, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Backup tasks did not finish in time, forcing shutdown");
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
        
        engine.shutdown();
    }
}
