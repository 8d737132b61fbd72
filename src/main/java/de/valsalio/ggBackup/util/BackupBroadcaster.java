/*
 * Announces a backup to all players with countdown messages and then runs it. announceBackup sorts
 * the configured warning times (in seconds) from largest to smallest. It schedules one broadcast
 * per time so that each fires that many seconds before the backup, then schedules the start
 * message and the backup task at the largest time. Every scheduled task goes into one shared list,
 * which cancel stops and empties. broadcastCompleted is called separately and only checks the
 * broadcast setting.
 */
package de.valsalio.ggBackup.util;

import de.valsalio.ggBackup.GgBackup;
import de.valsalio.ggBackup.profile.BackupProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitTask;

/**
 * Broadcasts backup warnings to players before execution
 */
public class BackupBroadcaster {

    private final GgBackup plugin;
    private final LanguageManager lang;
    /**
     * Holds warning tasks and the delayed backup task from every announceBackup call; only cancel
     * empties it.
     */
    private final List<BukkitTask> scheduledWarnings;

    public BackupBroadcaster(GgBackup plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
        this.scheduledWarnings = new ArrayList<>();
    }

    /**
     * Schedule backup announcements
     * @param profile The backup profile
     * @param backupTask Task to execute when backup should start
     */
    public void announceBackup(BackupProfile profile, Runnable backupTask) {
        // With broadcasts disabled the backup runs at once on the caller's thread, with no start
        // message.
        if (!plugin.getConfigManager().shouldBroadcastBackups()) {
            // No broadcasts enabled, execute immediately
            backupTask.run();
            return;
        }

        List<Integer> warnings = new ArrayList<>(plugin.getConfigManager().getBroadcastWarnings());
        Collections.sort(warnings, Collections.reverseOrder()); // Largest first

        // If broadcasts are enabled but no warning times are configured, the backup also runs at
        // once and the start message is skipped.
        if (warnings.isEmpty()) {
            backupTask.run();
            return;
        }

        // Schedule warnings
        int maxDelay = warnings.get(0);
        for (Integer warning : warnings) {
            final int seconds = warning;
            // Offset from now in ticks at 20 per second. Example: warnings 300, 60 and 10 give a
            // max of 300, so 300 fires at tick 0, 60 at tick 4800 and 10 at tick 5800, each
            // counting down to the backup at tick 6000. Duplicate values are broadcast twice.
            int delay = (maxDelay - warning) * 20; // ticks
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                broadcastWarning(seconds);
            }, delay);
            scheduledWarnings.add(task);
        }

        // Schedule backup start (after last warning)
        int backupDelay = maxDelay * 20;
        // The backup runs at the largest warning time, 300 seconds or 6000 ticks in the example,
        // right after the start broadcast.
        BukkitTask backupTaskScheduled = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            broadcastStarting();
            backupTask.run();
        }, backupDelay);
        scheduledWarnings.add(backupTaskScheduled);
    }

    /**
     * Broadcast warning message
     */
    private void broadcastWarning(int seconds) {
        String prefix = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfigManager().getNotificationPrefix());

        String message;
        // Times of a minute or more are shown in whole minutes by integer division, so 90 seconds
        // reads as 1 minute.
        if (seconds >= 60) {
            int minutes = seconds / 60;
            message = lang.getMessage("broadcast.warning-minutes", minutes);
        } else {
            message = lang.getMessage("broadcast.warning-seconds", seconds);
        }

        Bukkit.broadcastMessage(prefix + " " + message);
    }

    /**
     * Broadcast backup starting message
     */
    private void broadcastStarting() {
        String prefix = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfigManager().getNotificationPrefix());
        String message = lang.getMessage("broadcast.starting");
        Bukkit.broadcastMessage(prefix + " " + message);
    }

    /**
     * Broadcast backup completion message
     */
    public void broadcastCompleted() {
        if (!plugin.getConfigManager().shouldBroadcastBackups()) {
            return;
        }

        String prefix = ChatColor.translateAlternateColorCodes('&',
            plugin.getConfigManager().getNotificationPrefix());
        String message = lang.getMessage("broadcast.completed");
        Bukkit.broadcastMessage(prefix + " " + message);
    }

    /**
     * Cancel all scheduled warnings
     */
    public void cancel() {
        // Cancelling also stops a pending backup, since its task sits in the same list as the
        // warnings.
        for (BukkitTask task : scheduledWarnings) {
            task.cancel();
        }
        scheduledWarnings.clear();
    }
}
