/*
 * Handles the /backup command and its tab completion. onCommand checks the base use permission,
 * then dispatches on the first argument, case-insensitively, to one handler per subcommand, and
 * most handlers check their own permission as well. The backup manager and scheduler are fetched
 * from the plugin on every call, so a reload is picked up. Listing and restoring go through one
 * RestoreManager created in the constructor. Starting a backup returns at once and reports back
 * when its future completes, while listing and restoring run as Bukkit async tasks that message
 * the sender from those tasks.
 */
package de.valsalio.ggBackup.command;

import de.valsalio.ggBackup.GgBackup;
import de.valsalio.ggBackup.core.BackupResult;
import de.valsalio.ggBackup.core.RestoreManager;
import de.valsalio.ggBackup.profile.BackupProfile;
import de.valsalio.ggBackup.util.LanguageManager;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Command handler for /backup command
 */
public class BackupCommand implements CommandExecutor, TabCompleter {

    private final GgBackup plugin;
    private final LanguageManager lang;
    /**
     * Created once for this handler and kept across reloads, unlike the backup manager, which is
     * read from the plugin each time.
     */
    private final RestoreManager restoreManager;

    public BackupCommand(GgBackup plugin, LanguageManager languageManager) {
        this.plugin = plugin;
        this.lang = languageManager;
        this.restoreManager = new RestoreManager(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand, help included, first needs ggbackup.use.
        if (!sender.hasPermission("ggbackup.use")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        // A bare /backup shows the help.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Every branch returns true, so Bukkit never prints the command's usage text; errors are
        // sent as language messages instead.
        switch (args[0].toLowerCase()) {
            case "start":
                return handleBackupStart(sender, args);
            case "list":
                return handleBackupsList(sender, args);
            case "profiles":
                return handleProfiles(sender);
            case "restore":
                return handleRestore(sender, args);
            case "status":
                return handleStatus(sender);
            case "next":
                return handleNext(sender);
            case "reload":
                return handleReload(sender);
            case "help":
                sendHelp(sender);
                return true;
            default:
                sender.sendMessage(lang.getMessage("error.unknown-command"));
                return true;
        }
    }

    /**
     * Handle /backup start [profile] command
     */
    private boolean handleBackupStart(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ggbackup.start")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        // Without a second argument the profile named default is used, the same name the plugin
        // gives its fallback profile.
        String profileName = args.length > 1 ? args[1] : "default";

        // Get profile
        Optional<BackupProfile> profileOpt = plugin.getBackupManager().getProfile(profileName);
        if (profileOpt.isEmpty()) {
            sender.sendMessage(lang.getMessage("error.profile-not-found", profileName));
            return true;
        }
        BackupProfile profile = profileOpt.get();

        // Execute backup
        sender.sendMessage(lang.getMessage("backup.starting", profileName));

        // Returns before the backup finishes; the outcome reaches the sender only in the callback
        // below.
        CompletableFuture<BackupResult> future = plugin.getBackupManager().executeBackup(profile);

        // An exception reports its message. A failed result whose error text contains already
        // running gets its own message naming the profile, and any other failure reports the error
        // text.
        future.whenComplete((result, throwable) -> {
            if (throwable != null) {
                sender.sendMessage(lang.getMessage("backup.failed", throwable.getMessage()));
            } else if (result.isSuccess()) {
                sender.sendMessage(lang.getMessage("backup.success"));
                sender.sendMessage(lang.getMessage("backup.stats",
                    result.getFilesBackedUp(),
                    result.getFormattedSize(),
                    result.getFormattedDuration()));
            } else {
                String errorMsg = result.getErrorMessage();
                if (errorMsg.contains("already running")) {
                    sender.sendMessage(lang.getMessage("backup.already-running", profileName));
                } else {
                    sender.sendMessage(lang.getMessage("backup.failed", errorMsg));
                }
            }
        });

        return true;
    }

    /**
     * Handle /backup profiles command
     */
    private boolean handleProfiles(CommandSender sender) {
        // Shares the ggbackup.list permission with /backup list, and shows each profile's name,
        // target count and compression.
        if (!sender.hasPermission("ggbackup.list")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        Collection<BackupProfile> profiles = plugin.getBackupManager().getProfiles();

        if (profiles.isEmpty()) {
            sender.sendMessage(lang.getMessage("list.no-profiles"));
            return true;
        }

        sender.sendMessage(lang.getMessage("list.header"));

        for (BackupProfile profile : profiles) {
            sender.sendMessage(lang.getMessage("list.profile-entry",
                profile.getName(),
                profile.getTargets().size(),
                profile.getCompression()));
        }

        sender.sendMessage(lang.getMessage("list.footer"));

        return true;
    }

    /**
     * Handle /backup list command - List all available backups
     * Usage: /backup list [profile]
     */
    private boolean handleBackupsList(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ggbackup.list")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        // Run asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<RestoreManager.BackupInfo> backups;

                // A second argument filters by profile; for example, /backup list daily shows only
                // backups listed for profile daily.
                if (args.length > 1) {
                    // Filter by profile
                    String profileName = args[1];
                    backups = restoreManager.listBackupsByProfile(profileName);
                } else {
                    backups = restoreManager.listBackups();
                }

                if (backups.isEmpty()) {
                    sender.sendMessage(lang.getMessage("backups.none-found"));
                    return;
                }

                sender.sendMessage(lang.getMessage("backups.header"));

                for (RestoreManager.BackupInfo backup : backups) {
                    sender.sendMessage(lang.getMessage("backups.entry",
                        backup.getFileName(),
                        backup.getProfileName(),
                        backup.getFormattedTimestamp(),
                        backup.getFormattedSize()));
                }

                sender.sendMessage(lang.getMessage("backups.footer"));

            } catch (Exception e) {
                // Any failure is reported to the sender with the exception's message.
                sender.sendMessage(lang.getMessage("error.list-backups-failed", e.getMessage()));
            }
        });

        return true;
    }

    /**
     * Handle /backup restore command
     * Usage: /backup restore <backup-file> [world|all]
     */
    private boolean handleRestore(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ggbackup.restore")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(lang.getMessage("restore.usage"));
            return true;
        }

        String backupName = args[1];
        // Defaults to a full restore. A third argument of all (in any case) keeps that default,
        // and any other third argument is taken as a world name; for example, /backup restore b1
        // world_nether restores only world_nether from b1.
        boolean fullRestore = true;
        String worldName = null;

        // Check if it's a world-specific restore
        if (args.length > 2) {
            if (args[2].equalsIgnoreCase("all")) {
                fullRestore = true;
            } else {
                fullRestore = false;
                worldName = args[2];
            }
        }

        sender.sendMessage(lang.getMessage("restore.starting", backupName));

        // Run asynchronously
        String finalWorldName = worldName;
        boolean finalFullRestore = fullRestore;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Find backup file
                List<RestoreManager.BackupInfo> backups = restoreManager.listBackups();
                // Matches the exact file name or the name with .zip appended, so b1 finds b1.zip;
                // the first match in listBackups order wins.
                RestoreManager.BackupInfo targetBackup = backups.stream()
                    .filter(b -> b.getFileName().equals(backupName) || b.getFileName().equals(backupName + ".zip"))
                    .findFirst()
                    .orElse(null);

                if (targetBackup == null) {
                    sender.sendMessage(lang.getMessage("error.backup-not-found", backupName));
                    return;
                }

                // Execute restore
                if (finalFullRestore || finalWorldName == null) {
                    // Both kinds of restore end by telling the sender that a restart is required.
                    restoreManager.restoreFull(targetBackup.getPath());
                    sender.sendMessage(lang.getMessage("restore.full-success"));
                    sender.sendMessage(lang.getMessage("restore.restart-required"));
                } else {
                    restoreManager.restoreWorld(targetBackup.getPath(), finalWorldName);
                    sender.sendMessage(lang.getMessage("restore.world-success", finalWorldName));
                    sender.sendMessage(lang.getMessage("restore.restart-required"));
                }

            } catch (Exception e) {
                // Failures are sent to the sender, logged as severe, and have their stack trace
                // printed.
                sender.sendMessage(lang.getMessage("restore.failed", e.getMessage()));
                plugin.getLogger().severe("Restore failed: " + e.getMessage());
                e.printStackTrace();
            }
        });

        return true;
    }

    /**
     * Handle /backup status command
     */
    private boolean handleStatus(CommandSender sender) {
        // Needs only the base ggbackup.use permission, unlike the other handlers.
        sender.sendMessage(lang.getMessage("status.header"));

        // Show number of active backups
        int activeBackups = plugin.getBackupManager().getActiveBackupCount();
        sender.sendMessage(lang.getMessage("status.active-backups", activeBackups));

        // Show scheduled backups
        int scheduledCount = plugin.getBackupScheduler().getSchedules().size();
        sender.sendMessage(lang.getMessage("status.scheduled-count", scheduledCount));

        // Show next scheduled backup
        Optional<LocalDateTime> next = plugin.getBackupScheduler().getNextScheduledBackup();
        // The next-backup line is left out when the scheduler reports none.
        next.ifPresent(dateTime -> {
            String formatted = dateTime.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
            sender.sendMessage(lang.getMessage("status.next-backup", formatted));
        });

        // Show total backups
        try {
            // If listing the stored backups throws, only this line is left out and the footer
            // still follows.
            long totalBackups = restoreManager.listBackups().size();
            sender.sendMessage(lang.getMessage("status.stored-backups", totalBackups));
        } catch (Exception e) {
            // Silently fail if can't read backups
        }

        sender.sendMessage(lang.getMessage("status.footer"));

        return true;
    }

    /**
     * Handle /backup next command - show next scheduled backup
     */
    private boolean handleNext(CommandSender sender) {
        if (!sender.hasPermission("ggbackup.next")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        Optional<LocalDateTime> nextBackup = plugin.getBackupScheduler().getNextScheduledBackup();

        if (nextBackup.isEmpty()) {
            sender.sendMessage(lang.getMessage("next.none-scheduled"));
            return true;
        }

        // Uses the same day-month-year hour:minute pattern as the status view.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
        sender.sendMessage(lang.getMessage("next.scheduled", nextBackup.get().format(formatter)));

        return true;
    }

    /**
     * Handle /backup reload command
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("ggbackup.reload")) {
            sender.sendMessage(lang.getMessage("error.no-permission"));
            return true;
        }

        try {
            // reloadConfiguration throws IllegalStateException while a backup runs, and that
            // message is sent back. The language manager held here is reloaded in place rather
            // than replaced, so later messages use the new texts.
            plugin.reloadConfiguration();
            sender.sendMessage(lang.getMessage("reload.success"));
        } catch (Exception e) {
            sender.sendMessage(lang.getMessage("reload.failed", e.getMessage()));
        }

        return true;
    }

    /**
     * Send help message
     */
    private void sendHelp(CommandSender sender) {
        // Sends the fixed help lines in this order, all taken from the language file.
        sender.sendMessage(lang.getMessage("help.header"));
        sender.sendMessage(lang.getMessage("help.start"));
        sender.sendMessage(lang.getMessage("help.list"));
        sender.sendMessage(lang.getMessage("help.backups"));
        sender.sendMessage(lang.getMessage("help.status"));
        sender.sendMessage(lang.getMessage("help.next"));
        sender.sendMessage(lang.getMessage("help.restore"));
        sender.sendMessage(lang.getMessage("help.reload"));
        sender.sendMessage(lang.getMessage("help.footer"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // The first argument completes from the fixed subcommand list by lowercase prefix; for
        // example, re gives restore and reload.
        if (args.length == 1) {
            // First argument - subcommands
            List<String> subcommands = List.of("start", "list", "profiles", "restore", "status", "next", "reload", "help");
            return subcommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // For the second argument, start and list suggest profile names and restore suggests
        // stored backup file names, all matched case-insensitively; a failure reading backups
        // gives no suggestions.
        if (args.length == 2) {
            // Second argument - context-dependent
            if (args[0].equalsIgnoreCase("start")) {
                // Profile names for backup start
                return plugin.getBackupManager().getProfiles().stream()
                        .map(BackupProfile::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("list")) {
                // Profile names for backups list
                return plugin.getBackupManager().getProfiles().stream()
                        .map(BackupProfile::getName)
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("restore")) {
                // Backup file names
                try {
                    return restoreManager.listBackups().stream()
                            .map(RestoreManager.BackupInfo::getFileName)
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    return completions;
                }
            }
        }

        // The third argument of restore suggests loaded world names; all is not offered.
        if (args.length == 3 && args[0].equalsIgnoreCase("restore")) {
            // World names for partial restore
            return Bukkit.getWorlds().stream()
                    .map(world -> world.getName())
                    .filter(s -> s.toLowerCase().startsWith(args[2].toLowerCase()))
                    .collect(Collectors.toList());
        }

        // Other positions get an empty list rather than null, so Bukkit does not fall back to
        // suggesting player names.
        return completions;
    }
}
