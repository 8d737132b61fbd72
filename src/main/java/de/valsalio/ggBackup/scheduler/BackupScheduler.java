/*
 * Runs backups on weekly day-and-time schedules. start() sets an asynchronous Bukkit timer that
 * calls checkSchedules once a minute. Each pass covers the minutes since the previous pass, moves
 * every trigger earlier by the longest broadcast warning, and hands each due schedule to
 * executeScheduledBackup. That method looks up the profile, marks the schedule executed, then
 * switches to the main thread to announce the backup through a BackupBroadcaster, whose callback
 * starts the backup and logs the result. Schedules sit in a concurrent map keyed by each entry's
 * ID, so the timer thread can iterate while other threads register or clear entries.
 */
package de.valsalio.ggBackup.scheduler;

import de.valsalio.ggBackup.GgBackup;
import de.valsalio.ggBackup.core.BackupManager;
import de.valsalio.ggBackup.profile.BackupProfile;
import de.valsalio.ggBackup.util.BackupBroadcaster;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages automated backup scheduling
 */
public class BackupScheduler {

    private final GgBackup plugin;
    private final BackupManager backupManager;
    private final Map<String, ScheduleEntry> schedules;
    private BukkitTask schedulerTask;
    /**
     * The minute of the previous check. A trigger after it, up to the current minute, is due, so a
     * check that comes late still runs what fell into the minutes it skipped.
     */
    private LocalDateTime lastCheck;

    public BackupScheduler(GgBackup plugin, BackupManager backupManager) {
        this.plugin = plugin;
        this.backupManager = backupManager;
        this.schedules = new ConcurrentHashMap<>();
    }

    /**
     * Register a backup schedule
     */
    public void registerSchedule(ScheduleEntry entry) {
        schedules.put(entry.getId(), entry);
    }

    /**
     * Get all registered schedules
     */
    public Collection<ScheduleEntry> getSchedules() {
        // A read-only live view of the map's values, so it reflects later registrations and
        // clearSchedules.
        return Collections.unmodifiableCollection(schedules.values());
    }

    /**
     * Start the scheduler
     */
    public void start() {
        // Cancels any earlier timer first, so calling start twice leaves one checker running
        // instead of two.
        if (schedulerTask != null) {
            schedulerTask.cancel();
        }

        // Check schedules every minute
        schedulerTask = Bukkit.getScheduler().runTaskTimerAsynchronously(
            plugin,
            this::checkSchedules,
            0L,
            1200L // 60 seconds * 20 ticks
        );
    }

    /**
     * Stop the scheduler
     */
    public void stop() {
        if (schedulerTask != null) {
            schedulerTask.cancel();
            schedulerTask = null;
        }

        plugin.getLogger().info("Backup scheduler stopped");
    }

    /**
     * Check if any schedules should execute now
     */
    private void checkSchedules() {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
        // The first pass has no previous minute, so the window is only the current minute: at
        // 10:15 it starts from 10:14 and can catch a 10:15 trigger.
        LocalDateTime from = lastCheck == null ? now.minusMinutes(1) : lastCheck;
        lastCheck = now;
        List<Integer> warnings = plugin.getConfigManager().getBroadcastWarnings();
        int maxWarning = warnings.isEmpty() ? 0 : Collections.max(warnings);
        // The division by 60 treats the warnings as seconds and drops the remainder: a largest
        // warning of 90 gives a 1 minute shift, while one of 30 gives 0 and no shift.
        int warningMinutes = maxWarning / 60;

        for (ScheduleEntry schedule : schedules.values()) {
            // The shift is taken from a date and time, so a trigger moved before midnight keeps the
            // schedule's day.
            LocalDateTime triggerTime = schedule.getNextExecution(from.plusMinutes(warningMinutes)).minusMinutes(warningMinutes);
            if (triggerTime.isAfter(now)) {
                continue;
            }

            // Skips a schedule marked within the last two minutes of wall-clock time, independent
            // of the minute window above.
            if (schedule.wasRecentlyExecuted()) {
                continue;
            }

            // Execute backup
            executeScheduledBackup(schedule);
        }
    }

    /**
     * Execute a scheduled backup
     */
    private void executeScheduledBackup(ScheduleEntry schedule) {
        plugin.getLogger().info("Executing scheduled backup: " + schedule.getId());

        Optional<BackupProfile> profileOpt = backupManager.getProfile(schedule.getProfileName());
        if (profileOpt.isEmpty()) {
            plugin.getLogger().warning("Profile not found for schedule: " + schedule.getProfileName());
            return;
        }

        BackupProfile profile = profileOpt.get();
        // Marked before the backup is announced or started, so the two-minute guard holds while it
        // runs and also after it fails.
        schedule.markExecuted();

        BackupBroadcaster broadcaster = new BackupBroadcaster(plugin, plugin.getLanguageManager());
        // The announcement runs on the main server thread; the lambda handed to announceBackup is
        // what starts executeBackup, so whether and when the backup begins depends on the
        // broadcaster.
        Bukkit.getScheduler().runTask(plugin, () ->
            broadcaster.announceBackup(profile, () -> plugin.getBackupManager().executeBackup(profile)
                .whenComplete((result, throwable) -> {
                    // A future that completes with an exception is logged as severe, and a result
                    // with isSuccess false is logged as a warning; in neither case is the
                    // completion broadcast sent.
                    if (throwable != null) {
                        plugin.getLogger().log(Level.SEVERE, "Scheduled backup failed", throwable);
                        return;
                    }
                    if (result.isSuccess()) {
                        broadcaster.broadcastCompleted();
                        plugin.getLogger().info("Scheduled backup completed: " + result.getFormattedSize() + " in " + result.getFormattedDuration());
                    } else {
                        plugin.getLogger().warning("Scheduled backup failed: " + result.getErrorMessage());
                    }
                }))
        );
    }

    /**
     * Get next scheduled backup time
     */
    public Optional<LocalDateTime> getNextScheduledBackup() {
        // Not truncated to the minute and not shifted by warnings, so it gives the real schedule
        // time strictly after now rather than the earlier trigger time checkSchedules uses.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = null;

        for (ScheduleEntry schedule : schedules.values()) {
            LocalDateTime scheduleNext = schedule.getNextExecution(now);
            if (next == null || scheduleNext.isBefore(next)) {
                next = scheduleNext;
            }
        }

        // Empty when no schedules are registered.
        return Optional.ofNullable(next);
    }

    /**
     * Clear all schedules
     */
    public void clearSchedules() {
        schedules.clear();
    }
}
