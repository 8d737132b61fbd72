/*
 * Holds the immutable outcome of one backup run and is built only through the success and failure
 * factories. A failure carries just the ID and the message, with a null archive path, zero counts
 * and a zero duration; a success has a null message. The formatting methods turn the stored sizes
 * and duration into display text.
 */
package de.valsalio.ggBackup.core;

import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

public class BackupResult {
    
    private final UUID backupId;
    private final boolean success;
    private final Path archivePath;
    private final long filesBackedUp;
    private final long bytesProcessed;
    /**
     * Size of the written output in bytes, compared with bytesProcessed to show the compression
     * ratio.
     */
    private final long compressedSize;
    private final Duration duration;
    private final String errorMessage;
    
    private BackupResult(UUID backupId, boolean success, Path archivePath,
                        long filesBackedUp, long bytesProcessed, long compressedSize,
                        Duration duration, String errorMessage) {
        this.backupId = backupId;
        this.success = success;
        this.archivePath = archivePath;
        this.filesBackedUp = filesBackedUp;
        this.bytesProcessed = bytesProcessed;
        this.compressedSize = compressedSize;
        this.duration = duration;
        this.errorMessage = errorMessage;
    }
    
    public static BackupResult success(UUID backupId, Path archivePath,
                                     long filesBackedUp, long bytesProcessed, long compressedSize, Duration duration) {
        return new BackupResult(backupId, true, archivePath, filesBackedUp, bytesProcessed,
                compressedSize, duration, null);
    }
    
    public static BackupResult failure(UUID backupId, String errorMessage) {
        // The zeroed sizes make getFormattedSize print "0 B" and getFormattedDuration print
        // "0:00:00" for a failure.
        return new BackupResult(backupId, false, null, 0, 0, 0, Duration.ZERO, errorMessage);
    }
    
    public UUID getBackupId() {
        return backupId;
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public Path getArchivePath() {
        return archivePath;
    }
    
    public long getFilesBackedUp() {
        return filesBackedUp;
    }
    
    public Duration getDuration() {
        return duration;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public String getFormattedSize() {
        // A ratio is shown only for a positive input and a positive compressed size that differs
        // from it. For example, 1048576 bytes compressed to 262144 gives "1.0 MB → 256.0 KB (75%)".
        // A larger output gives a negative percentage.
        if (bytesProcessed > 0 && compressedSize > 0 && compressedSize != bytesProcessed) {
            double compressionRatio = (1 - (double) compressedSize / bytesProcessed) * 100;
            return formatBytes(bytesProcessed) + " \u2192 " + formatBytes(compressedSize) +
                    " (" + String.format("%.0f", compressionRatio) + "%)";
        }
        return formatBytes(bytesProcessed);
    }
    
    public String getFormattedDuration() {
        long seconds = duration.getSeconds();
        // Hours do not wrap at a day: 3725 seconds give "1:02:05" and 90000 seconds give
        // "25:00:00". Fractions of a second are dropped.
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
    
    static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // exp is the whole power of 1024 at or below the value, so 1536 gives exp 1 and "1.5 KB".
        // The largest long reaches exp 6 and the letter E, so the lookup stays in range. Values
        // under 1024, negatives included, print as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), pre);
    }
}
