/*
 * Holds the immutable settings for one backup: a name, an ordered list of targets, a compression
 * type, an incremental flag and a retention count. A Builder collects these with chained setters
 * and defaults (ZIP, not incremental, 10 kept), and its build() is the only path to the private
 * constructor. The constructor copies the builder's list into a read-only view, so later addTarget
 * calls on the same builder leave an already built profile unchanged.
 */
package de.valsalio.ggBackup.profile;

import de.valsalio.ggBackup.target.BackupTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a backup profile with configuration for what and how to backup
 * Immutable once built
 */
public class BackupProfile {

    private final String name;
    private final List<BackupTarget> targets;
    private final CompressionType compression;
    private final boolean incremental;
    /**
     * Stored exactly as set on the builder; no range is enforced, so zero or negative values pass
     * through.
     */
    private final int maxBackupsToKeep;

    private BackupProfile(Builder builder) {
        this.name = builder.name;
        // Copies before wrapping, so the profile no longer shares the builder's mutable list;
        // getTargets returns this read-only view.
        this.targets = Collections.unmodifiableList(new ArrayList<>(builder.targets));
        this.compression = builder.compression;
        this.incremental = builder.incremental;
        this.maxBackupsToKeep = builder.maxBackupsToKeep;
    }

    public String getName() {
        return name;
    }

    public List<BackupTarget> getTargets() {
        return targets;
    }

    public CompressionType getCompression() {
        return compression;
    }

    public int getMaxBackupsToKeep() {
        return maxBackupsToKeep;
    }

    /**
     * Builder for BackupProfile
     */
    public static class Builder {
        private final String name;
        /**
         * Keeps insertion order and does not filter duplicates, so the same target added twice
         * appears twice.
         */
        private final List<BackupTarget> targets = new ArrayList<>();
        private CompressionType compression = CompressionType.ZIP;
        private boolean incremental = false;
        private int maxBackupsToKeep = 10;

        public Builder(String name) {
            this.name = name;
        }

        public Builder addTarget(BackupTarget target) {
            this.targets.add(target);
            return this;
        }

        public Builder compression(CompressionType compression) {
            this.compression = compression;
            return this;
        }

        public Builder incremental(boolean incremental) {
            this.incremental = incremental;
            return this;
        }

        public Builder maxBackupsToKeep(int max) {
            this.maxBackupsToKeep = max;
            return this;
        }

        public BackupProfile build() {
            // The target list is the only thing checked; name and compression may still be null
            // when the profile is built.
            if (targets.isEmpty()) {
                throw new IllegalStateException("Profile must have at least one target");
            }
            return new BackupProfile(this);
        }
    }

    @Override
    public String toString() {
        // Shows only the number of targets rather than the targets themselves, and leaves out
        // maxBackupsToKeep.
        return "BackupProfile{" +
                "name='" + name + '\'' +
                ", targets=" + targets.size() +
                ", compression=" + compression +
                ", incremental=" + incremental +
                '}';
    }
}
