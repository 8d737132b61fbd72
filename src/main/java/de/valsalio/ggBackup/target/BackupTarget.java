package de.valsalio.ggBackup.target;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Interface for backup targets (worlds, plugins, configs, etc.)
 */
public interface BackupTarget {

    /**
     * Get a unique identifier for this target
     * @return non-null, unique identifier
     */
    String getIdentifier();

    /**
     * Get the display name for this target
     * @return non-null display name
     */
    String getDisplayName();

    /**
     * Get the file paths that should be backed up
     * @return list of paths, never null but may be empty
     * @throws IOException if paths cannot be accessed
     */
    List<Path> getTargetPaths() throws IOException;

    /**
     * Get the target type
     * @return target type enum
     */
    TargetType getType();

    /**
     * Prepare the target for backup (save world, flush caches, etc.)
     * @throws IOException if preparation fails
     */
    void prepareBackup() throws IOException;

    /**
     * Finalize backup after completion (cleanup, resume operations)
     * @throws IOException if finalization fails
     */
    void finalizeBackup() throws IOException;

    /**
     * Check if this target is currently available for backup
     * @return true if available, false otherwise
     */
    boolean isAvailable();

    /**
     * Get estimated size of this target in bytes
     * @return estimated size
     * @throws IOException if size cannot be determined
     */
    long getEstimatedSize() throws IOException;

    /**
     * Get target priority
     * @return priority, default is 0
     */
    default int getPriority() {
        // Implementations here override this: worlds return 100, plugins 50 and custom paths 10. A
        // target that keeps the default of 0 ranks below all of them.
        return 0;
    }
}
