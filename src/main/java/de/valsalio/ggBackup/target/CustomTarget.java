/*
 * Backs up one user-given file or folder. getTargetPaths returns that path alone when it exists,
 * and there is no preparation or cleanup around the backup. getEstimatedSize adds up the file
 * sizes below the path, walking the whole tree or only the direct children depending on recursive.
 * The priority of 10 is below that of plugins (50) and worlds (100).
 */
package de.valsalio.ggBackup.target;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Custom file or folder backup target
 */
public class CustomTarget implements BackupTarget {

    private final String name;
    private final Path targetPath;
    /**
     * Read only by getEstimatedSize; getTargetPaths returns the root path whatever this is set to.
     */
    private final boolean recursive;

    public CustomTarget(String name, Path targetPath) {
        this(name, targetPath, true);
    }

    public CustomTarget(String name, Path targetPath, boolean recursive) {
        this.name = name;
        this.targetPath = targetPath;
        this.recursive = recursive;
    }

    @Override
    public String getIdentifier() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return "Custom: " + name + " (" + targetPath + ")";
    }

    @Override
    public List<Path> getTargetPaths() throws IOException {
        // A missing path gives an empty list rather than an exception; isAvailable reports false
        // in the same case.
        if (!Files.exists(targetPath)) {
            return Collections.emptyList();
        }

        return Collections.singletonList(targetPath);
    }

    @Override
    public TargetType getType() {
        return TargetType.CUSTOM;
    }

    @Override
    public void prepareBackup() throws IOException {
        // Nothing to prepare for custom targets
    }

    @Override
    public void finalizeBackup() throws IOException {
        // Nothing to finalize
    }

    @Override
    public boolean isAvailable() {
        return Files.exists(targetPath);
    }

    @Override
    public long getEstimatedSize() throws IOException {
        if (!Files.exists(targetPath)) {
            return 0;
        }

        if (Files.isRegularFile(targetPath)) {
            return Files.size(targetPath);
        }

        if (Files.isDirectory(targetPath)) {
            // Depth 1 covers only the folder's immediate entries: files inside subfolders are not
            // counted, and the subfolder entries themselves are dropped by the regular-file
            // filter.
            int maxDepth = recursive ? Integer.MAX_VALUE : 1;
            try (Stream<Path> paths = Files.walk(targetPath, maxDepth)) {
                return paths
                        .filter(Files::isRegularFile)
                        .mapToLong(file -> {
                            try {
                                return Files.size(file);
                            } catch (IOException e) {
                                // A file that vanishes or cannot be read during the walk counts as
                                // zero bytes, so one failure does not abort the total; an error
                                // opening the walk itself still propagates.
                                return 0;
                            }
                        })
                        .sum();
            }
        }

        // Reached when the path exists but is neither a regular file nor a directory.
        return 0;
    }

    @Override
    public int getPriority() {
        return 10;
    }
}
