/*
 * Wraps the plugin's YAML configuration and exposes each setting through a typed getter with a
 * fallback default. The constructor loads the file once. The getters read the cached configuration
 * on every call, so values change after reload without a restart. BackupManager reads the minimum
 * TPS and the player limit from here before each backup.
 */
package de.valsalio.ggBackup.core;

import de.valsalio.ggBackup.GgBackup;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    
    private final GgBackup plugin;
    /**
     * Replaced on each load; the getters always read whichever object was cached last.
     */
    private FileConfiguration config;
    
    public ConfigManager(GgBackup plugin) {
        this.plugin = plugin;
        loadConfig();
    }
    
    public void loadConfig() {
        // Writes the bundled default file only if none exists, then rereads the file from disk
        // before caching it, so a reload picks up manual edits.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        config = plugin.getConfig();
    }
    
    public void reload() {
        loadConfig();
    }
    
    public ZoneId getTimeZone() {
        String timezone = config.getString("timezone", "Europe/Berlin");
        try {
            return ZoneId.of(timezone);
        } catch (Exception e) {
            plugin.getLogger().warning("Invalid timezone '" + timezone + "', using Europe/Berlin");
            return ZoneId.of("Europe/Berlin");
        }
    }
    
    public double getMinTPS() {
        return config.getDouble("performance.min-tps", 18.0);
    }
    
    public int getMaxPlayersForBackup() {
        // The default of -1 means no limit, since BackupManager checks the player count only when
        // the limit is above zero.
        return config.getInt("performance.max-players", -1);
    }
    
    public boolean shouldDelayOnHighLoad() {
        return config.getBoolean("performance.delay-on-high-load", true);
    }
    
    public int getMaxRetries() {
        return config.getInt("performance.max-retries", 3);
    }
    
    public int getRetryDelayMinutes() {
        return config.getInt("performance.retry-delay-minutes", 5);
    }
    
    public Path getBackupDirectory() {
        String path = config.getString("storage.backup-directory", "backups");
        // A relative value, such as the default, stays relative; it is not resolved against any
        // directory here.
        return Paths.get(path);
    }
    
    public int getMaxBackupsToKeep() {
        return config.getInt("storage.max-backups", 10);
    }
    
    public boolean shouldCompressBackups() {
        return config.getBoolean("storage.compression.enabled", true);
    }
    
    public int getCompressionLevel() {
        return config.getInt("storage.compression.level", 6);
    }
    
    public String getBackupNamePattern() {
        // Returned as raw text; the braces are not substituted here.
        return config.getString("storage.name-pattern", "{profile}_{date}_{time}.zip");
    }
    
    public boolean shouldBackupOnShutdown() {
        return config.getBoolean("backup.on-shutdown", false);
    }
    
    public String getShutdownProfile() {
        return config.getString("backup.shutdown-profile", "default");
    }
    
    public boolean shouldSaveWorldsBeforeBackup() {
        return config.getBoolean("backup.save-worlds-before", true);
    }
    
    public boolean shouldDisableWorldSavingDuringBackup() {
        return config.getBoolean("backup.disable-world-saving-during", true);
    }
    
    public String getNotificationPrefix() {
        // Fixed text that is not read from the configuration, so the file cannot change it.
        return "&8[&a&lggBackup&8]&r";
    }
    
    public boolean shouldBroadcastBackups() {
        return config.getBoolean("notifications.broadcast.enabled", true);
    }
    
    public List<Integer> getBroadcastWarnings() {
        // No default is passed, so the result depends only on what the file holds at that path.
        return config.getIntegerList("notifications.broadcast.warnings");
    }
    
    public boolean shouldNotifyPlayers() {
        return config.getBoolean("notifications.players.enabled", true);
    }
    
    public boolean shouldNotifyConsole() {
        return config.getBoolean("notifications.console.enabled", true);
    }
    
    public String getPermissionForNotifications() {
        return config.getString("notifications.players.permission", "ggbackup.notify");
    }
    
    public int getThreadPoolSize() {
        // Defaults to the processor count of the running machine when the key is unset.
        return config.getInt("advanced.thread-pool-size", Runtime.getRuntime().availableProcessors());
    }
    
    public long getFileBufferSize() {
        return config.getLong("advanced.file-buffer-size", 8192);
    }
    
    public FileConfiguration getConfig() {
        return config;
    }
    
    public ConfigurationSection getSection(String path) {
        // Returns null when the path is absent or is not a section.
        return config.getConfigurationSection(path);
    }
}
