/*
 * Bukkit events that bracket a backup run. Pre can be cancelled through its Cancellable flag, and
 * Post carries the BackupResult. The abstract base holds the profile and backup ID that both
 * subclasses pass up through its constructor. Neither subclass declares its own handler list, so
 * all three classes hand out the same static HandlerList.
 */
package de.valsalio.ggBackup.event;

import de.valsalio.ggBackup.core.BackupResult;
import de.valsalio.ggBackup.profile.BackupProfile;

import java.util.UUID;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Base class for backup events
 */
public abstract class BackupEvent extends Event {

    /**
     * Shared by the base and both subclasses, because neither overrides getHandlers nor declares
     * its own getHandlerList; Bukkit requires the static getHandlerList beside the instance
     * getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    protected final BackupProfile profile;
    protected final UUID backupId;

    public BackupEvent(BackupProfile profile, UUID backupId) {
        this.profile = profile;
        this.backupId = backupId;
    }

    /**
     * Get the backup profile
     */
    public BackupProfile getProfile() {
        return profile;
    }

    /**
     * Get the unique backup ID
     */
    public UUID getBackupId() {
        return backupId;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Event fired before backup starts
     */
    public static class Pre extends BackupEvent implements Cancellable {
        /**
         * Starts false, and only setCancelled changes it, so a Pre stays uncancelled unless some
         * code flips it.
         */
        private boolean cancelled = false;

        public Pre(BackupProfile profile, UUID backupId) {
            super(profile, backupId);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void setCancelled(boolean cancel) {
            this.cancelled = cancel;
        }
    }

    /**
     * Event fired after backup completes
     */
    public static class Post extends BackupEvent {
        private final BackupResult result;

        public Post(BackupProfile profile, UUID backupId, BackupResult result) {
            super(profile, backupId);
            this.result = result;
        }

        public BackupResult getResult() {
            return result;
        }

        /**
         * Delegates to the stored result, so a Post built with a null result throws
         * NullPointerException here instead of returning false.
         */
        public boolean wasSuccessful() {
            return result.isSuccess();
        }
    }
}
