package de.valsalio.ggBackup.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What an archive holds, written by Gson as its first entry backup-metadata.json and read back the same
 * way when it is listed or restored.
 */
public class BackupMetadata {

    /**
     * The archive entry that holds the metadata.
     */
    public static final String ENTRY_NAME = "backup-metadata.json";

    private final String profileName;
    /**
     * ISO local date-time of the run, e.g. 2024-01-15T14:30:05.
     */
    private final String timestamp;
    private final List<TargetInfo> targets = new ArrayList<>();

    public BackupMetadata(String profileName, String timestamp) {
        this.profileName = profileName;
        this.timestamp = timestamp;
    }

    public void addTarget(String identifier, String type, String originalPath) {
        targets.add(new TargetInfo(identifier, type, originalPath));
    }

    public String getProfileName() {
        return profileName;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public List<TargetInfo> getTargets() {
        return targets;
    }

    /**
     * One target: its identifier is the first folder of its entries; type is world, plugin, custom or
     * unknown.
     */
    public static class TargetInfo {
        private final String identifier;
        private final String type;
        private final String originalPath;

        public TargetInfo(String identifier, String type, String originalPath) {
            this.identifier = identifier;
            this.type = type;
            this.originalPath = originalPath;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getType() {
            return type;
        }

        public String getOriginalPath() {
            return originalPath;
        }
    }
}
