/*
 * Bootstraps the backup plugin. On enable it builds the config, language and backup managers,
 * turns the profiles and schedules sections of the plugin config into registered profiles and
 * schedule entries, starts the scheduler and wires up the backup command. On disable it stops the
 * scheduler, waits up to five minutes for running backups, optionally runs one shutdown backup,
 * and then shuts the manager down. The manager and scheduler fields are shared with the command
 * handler through getters. Because reloadConfiguration swaps both for new instances, callers must
 * read them through the getters each time rather than keep a reference.
 */
package de.valsalio.ggBackup;

import org.bstats.bukkit.Metrics;
import de.valsalio.ggBackup.command.BackupCommand;
import de.valsalio.ggBackup.core.BackupManager;
import de.valsalio.ggBackup.core.BackupResult;
import de.valsalio.ggBackup.core.ConfigManager;
import de.valsalio.ggBackup.profile.BackupProfile;
import de.valsalio.ggBackup.profile.CompressionType;
import de.valsalio.ggBackup.scheduler.BackupScheduler;
import de.valsalio.ggBackup.scheduler.ScheduleEntry;
import de.valsalio.ggBackup.target.CustomTarget;
import de.valsalio.ggBackup.target.PluginTarget;
import de.valsalio.ggBackup.target.WorldTarget;
import de.valsalio.ggBackup.util.LanguageManager;
import de.valsalio.ggBackup.util.UpdateChecker;

import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class for ggBackup plugin
 * Manages lifecycle of backup system
 */
public final class GgBackup extends JavaPlugin {
    
    // bStats plugin id
    private static final int BSTATS_PLUGIN_ID = 0;

    /**
     * Must exist before loadProfiles runs, because loadProfile and createDefaultProfile read the
     * global max-backups fallback from it.
     */
    private ConfigManager configManager;
    /**
     * Replaced on every reload; the scheduler built next to it is always created with the same
     * instance, so the two stay paired.
     */
    private BackupManager backupManager;
    private BackupScheduler backupScheduler;
    private LanguageManager languageManager;
    private UpdateChecker updateChecker;

    @Override
    public void onEnable() {
        // Any exception during startup is logged and the plugin disables itself, so onDisable can
        // run with only some fields set; this is why the null checks there are needed.
        try {
            // Initialize configuration manager
            this.configManager = new ConfigManager(this);

            // Initialize language manager
            this.languageManager = new LanguageManager(this);

            // Initialize backup manager
            this.backupManager = new BackupManager(this);

            // Load backup profiles from config
            loadProfiles();

            // Initialize and start scheduler
            this.backupScheduler = new BackupScheduler(this, backupManager);
            // The scheduler is built only after profiles are registered, and schedules are
            // registered before start() so it begins with the full list.
            loadSchedules();
            backupScheduler.start();

            // Register commands
            BackupCommand backupCommand = new BackupCommand(this, languageManager);
            PluginCommand backupCmd = getCommand("backup");
            // getCommand returns null when the command is not declared in the plugin descriptor;
            // the plugin then keeps running without a command instead of failing.
            if (backupCmd != null) {
                backupCmd.setExecutor(backupCommand);
                backupCmd.setTabCompleter(backupCommand);
            }

            // Plugin enabled message
            String green = ChatColor.GREEN.toString();
            Bukkit.getConsoleSender().sendMessage(green + "[ggBackup] ggBackup v" + getDescription().getVersion() + " © by Backup-Crew.example");
            Bukkit.getConsoleSender().sendMessage(green + "[ggBackup] Loaded " + backupManager.getProfiles().size() + " profile(s) | " +
                    backupScheduler.getSchedules().size() + " schedule(s) | Enabled successfully");

            // Check for updates
            this.updateChecker = new UpdateChecker(this);
            updateChecker.checkAsync();

            // Initialize bStats
            new Metrics(this, BSTATS_PLUGIN_ID);

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable ggBackup", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        getLogger().info("Shutting down ggBackup...");

        // Stop scheduler
        if (backupScheduler != null) {
            backupScheduler.stop();
            getLogger().info("Scheduler stopped");
        }

        // Wait for any active backups to complete
        if (backupManager != null && backupManager.isBackupRunning()) {
            // Only reached if a backup was still running after the scheduler stopped; otherwise
            // shutdown continues straight away.
            getLogger().warning("Active backups detected, waiting for completion...");

            // Wait up to 5 minutes for backups to complete
            long startWait = System.currentTimeMillis();
            long timeoutMillis = 300000; // 5 minutes

            // Polls once per second and ends when no backup is active, after 300000 ms (five
            // minutes), or on interrupt; the thread running onDisable is blocked for that whole
            // time.
            while (backupManager.isBackupRunning() &&
                    (System.currentTimeMillis() - startWait) < timeoutMillis) {
                try {
                    TimeUnit.SECONDS.sleep(1);

                    // Log progress every 10 seconds
                    long elapsed = (System.currentTimeMillis() - startWait) / 1000;
                    // elapsed is whole seconds since the wait began, and a progress line is logged
                    // when it is a multiple of 10. For example, at elapsed 30 the remaining time
                    // is 300 - 30 = 270 s.
                    if (elapsed % 10 == 0) {
                        long remaining = (timeoutMillis / 1000) - elapsed;
                        getLogger().info("Waiting for " + backupManager.getActiveBackupCount() +
                                " active backup(s)... (" + remaining + "s remaining)");
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so later code can still see it, then stops
                    // waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // Checked again after the loop to tell a timeout or interrupt apart from normal
            // completion.
            if (backupManager.isBackupRunning()) {
                getLogger().severe("Force shutdown with " + backupManager.getActiveBackupCount() +
                        " active backup(s)! Backups may be incomplete!");
            } else {
                getLogger().info("All backups completed successfully");
            }
        }

        // Perform shutdown backup if configured
        if (configManager != null && configManager.shouldBackupOnShutdown()) {
            // The shutdown backup is skipped entirely if any backup is still running after the
            // wait.
            if (backupManager != null && !backupManager.isBackupRunning()) {
                getLogger().info("Performing shutdown backup...");
                String profileName = configManager.getShutdownProfile();
                backupManager.getProfile(profileName).ifPresentOrElse(profile -> {
                    try {
                        // Blocks up to 300 seconds for the result; a timeout, interruption or
                        // execution failure lands in the catch below and is only logged.
                        BackupResult result = backupManager.executeBackup(profile).get(300, TimeUnit.SECONDS);
                        if (result.isSuccess()) {
                            getLogger().info("Shutdown backup completed: " + result.getFormattedSize());
                        } else {
                            getLogger().warning("Shutdown backup failed: " + result.getErrorMessage());
                        }
                    } catch (Exception e) {
                        getLogger().log(Level.WARNING, "Shutdown backup failed", e);
                    }
                }, () -> {
                    getLogger().warning("Shutdown profile not found: " + profileName);
                });
            }
        }

        // Shutdown backup manager
        if (backupManager != null) {
            // Runs after the shutdown backup, which still needs the manager.
            backupManager.shutdown();
        }

        getLogger().info("ggBackup disabled");
    }

    /**
     * Load backup profiles from config
     */
    private void loadProfiles() {
        // Profiles sit under profiles, one subsection per name. A missing section creates the
        // default profile, but an existing empty section registers nothing.
        ConfigurationSection profilesSection = getConfig().getConfigurationSection("profiles");
        if (profilesSection == null) {
            getLogger().warning("No profiles configured, creating default profile");
            createDefaultProfile();
            return;
        }

        for (String profileName : profilesSection.getKeys(false)) {
            // Each profile loads inside its own try, so one malformed profile is logged and
            // skipped while the others still register.
            try {
                ConfigurationSection section = profilesSection.getConfigurationSection(profileName);
                if (section == null) {
                    getLogger().warning("Profile section is null: " + profileName);
                    continue;
                }

                BackupProfile profile = loadProfile(profileName, section);
                backupManager.registerProfile(profile);

            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Failed to load profile: " + profileName, e);
            }
        }
    }

    /**
     * Load single backup profile from config section
     */
    private BackupProfile loadProfile(String name, ConfigurationSection section) {
        BackupProfile.Builder builder = new BackupProfile.Builder(name);

        // Load targets
        ConfigurationSection targetsSection = section.getConfigurationSection("targets");
        if (targetsSection != null) {
            // Load worlds - support both boolean (true) and list of world names
            if (targetsSection.getBoolean("worlds", false)) {
                // Backup all worlds
                for (World world : Bukkit.getWorlds()) {
                    builder.addTarget(new WorldTarget(world));
                }
            } else if (targetsSection.isList("worlds")) {
                // Backup specific worlds
                List<String> worldNames = targetsSection.getStringList("worlds");
                for (String worldName : worldNames) {
                    World world = Bukkit.getWorld(worldName);
                    if (world != null) {
                        builder.addTarget(new WorldTarget(world));
                    } else {
                        getLogger().warning("World not found: " + worldName);
                    }
                }
            }

            // Load plugins - with null check
            List<String> pluginNames = targetsSection.getStringList("plugins");
            for (String pluginName : pluginNames) {
                // Skip empty or null entries
                if (pluginName == null || pluginName.trim().isEmpty()) {
                    continue;
                }

                Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
                if (plugin != null) {
                    builder.addTarget(new PluginTarget(plugin));
                } else {
                    getLogger().warning("Plugin not found: " + pluginName);
                }
            }

            // Load custom paths
            List<String> customPaths = targetsSection.getStringList("custom");
            for (String path : customPaths) {
                // Custom paths are used as written, with no existence check here; the same string
                // is passed both raw and as a Path.
                builder.addTarget(new CustomTarget(path, Paths.get(path)));
            }
        }

        // Load options
        String compressionStr = section.getString("compression", "ZIP");
        // Defaults to ZIP when the profile sets no compression.
        builder.compression(CompressionType.fromString(compressionStr));
        builder.incremental(section.getBoolean("incremental", false));

        // Load max backups per profile (profile-specific or global fallback)
        int globalMax = configManager.getMaxBackupsToKeep();
        // A profile's max-backups overrides the global value. For example, global 10 with no
        // profile key gives 10, and a profile key of 3 gives 3.
        int profileMax = section.getInt("max-backups", globalMax);
        builder.maxBackupsToKeep(profileMax);

        return builder.build();
    }

    /**
     * Create default profile when none exist
     */
    private void createDefaultProfile() {
        // The name default is also what /backup start uses when no profile is given.
        BackupProfile.Builder builder = new BackupProfile.Builder("default");

        // Backup all worlds by default
        for (World world : Bukkit.getWorlds()) {
            builder.addTarget(new WorldTarget(world));
        }

        BackupProfile profile = builder
                .compression(CompressionType.ZIP)
                .incremental(false)
                .maxBackupsToKeep(configManager.getMaxBackupsToKeep())
                .build();

        backupManager.registerProfile(profile);
    }

    /**
     * Load automated schedules from config
     */
    @SuppressWarnings("unchecked")
    private void loadSchedules() {
        // getMapList returns an empty list when schedules is absent, so nothing loads. Each entry
        // needs profile, days and time; for example, days [monday, friday] with time 03:30 becomes
        // MONDAY and FRIDAY at 03:30.
        List<Map<?, ?>> schedulesList = getConfig().getMapList("schedules");

        for (Map<?, ?> scheduleMap : schedulesList) {
            // A missing key, a value of the wrong type, an unknown day, a time without a colon, or
            // a non-numeric or out-of-range hour or minute throws here and skips only that entry.
            try {
                String profileName = (String) scheduleMap.get("profile");
                List<String> dayStrings = (List<String>) scheduleMap.get("days");
                String timeString = (String) scheduleMap.get("time");

                // Parse days
                Set<DayOfWeek> days = new HashSet<>();
                for (String dayStr : dayStrings) {
                    // Day names match DayOfWeek constants case-insensitively, and duplicates
                    // collapse in the set.
                    days.add(DayOfWeek.valueOf(dayStr.toUpperCase()));
                }

                // Parse time
                String[] timeParts = timeString.split(":");
                // Only hours and minutes are read; anything after a second colon is ignored.
                LocalTime time = LocalTime.of(Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]));

                ScheduleEntry entry = new ScheduleEntry.Builder()
                        .profileName(profileName)
                        .days(days)
                        .time(time)
                        .build();

                backupScheduler.registerSchedule(entry);

            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Failed to load schedule", e);
            }
        }
    }

    /**
     * Reload plugin configuration
     */
    public void reloadConfiguration() {
        // Refused while a backup runs, so the manager that tracks it is not replaced under it.
        if (backupManager.isBackupRunning()) {
            throw new IllegalStateException("A backup is running");
        }
        // Config and language are reloaded before profiles and schedules are rebuilt from them
        // below.
        configManager.reload();
        languageManager.reload();

        // Stop scheduler before clearing
        backupScheduler.stop();
        // The old scheduler is stopped before anything is replaced, so it cannot fire a backup on
        // the manager being shut down.
        backupScheduler.clearSchedules();

        // Recreate backup manager and scheduler; the old manager's workers are shut down first
        backupManager.shutdown();
        // The new manager and scheduler start empty; loadProfiles and loadSchedules refill them,
        // and start() resumes scheduling.
        this.backupManager = new BackupManager(this);
        this.backupScheduler = new BackupScheduler(this, backupManager);

        loadProfiles();
        loadSchedules();
        backupScheduler.start();
    }

    // Getters
    public ConfigManager getConfigManager() { return configManager; }
    /**
     * Returns the current instance, which changes on every reload.
     */
    public BackupManager getBackupManager() { return backupManager; }
    public BackupScheduler getBackupScheduler() { return backupScheduler; }
    public LanguageManager getLanguageManager() { return languageManager; }
}
