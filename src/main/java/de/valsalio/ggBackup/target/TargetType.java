package de.valsalio.ggBackup.target;

/**
 * Types of backup targets supported
 */
public enum TargetType {
    /**
     * WorldTarget, PluginTarget and CustomTarget report the first three constants.
     */
    WORLD,      // Minecraft worlds
    PLUGIN,     // Plugin data folders
    CUSTOM,     // Custom file/folder backups
    CONFIG,     // Configuration files
    DATABASE,   // Database files
    SERVER_ROOT // Server root files
}
