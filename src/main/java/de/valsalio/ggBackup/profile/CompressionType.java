/*
 * Lists the compression formats a profile can choose, each with a file extension and a default
 * level, and fromString maps a setting name to a constant, falling back to ZIP.
 */
package de.valsalio.ggBackup.profile;

/**
 * Defines the compression formats supported for backups
 */
public enum CompressionType {

    /**
     * No compression
     */
    NONE("none", 0),

    /**
     * ZIP compression
     */
    ZIP("zip", 6),

    /**
     * GZIP compression
     */
    GZIP("gz", 6);

    private final String extension;
    private final int defaultLevel;

    CompressionType(String extension, int defaultLevel) {
        this.extension = extension;
        this.defaultLevel = defaultLevel;
    }

    public String getExtension() {
        return extension;
    }

    public int getDefaultLevel() {
        return defaultLevel;
    }

    public static CompressionType fromString(String type) {
        for (CompressionType compressionType : values()) {
            // Matches the constant name, not the extension, ignoring case: "gzip" gives GZIP, but
            // "gz" matches nothing and falls through to ZIP, as does null.
            if (compressionType.name().equalsIgnoreCase(type)) {
                return compressionType;
            }
        }
        return ZIP; // Default to ZIP
    }
}
