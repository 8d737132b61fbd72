/*
 * Runs one backup for a profile. It orders the profile's targets by priority and has each
 * available target prepare through SafeWorldExecution's main-thread call. It then streams every
 * target's files into a ZIP archive, with a JSON metadata entry first, or copies them into a plain
 * folder, and afterwards finalizes the targets the same way. File and byte counts are gathered in
 * AtomicLong counters handed down through the helpers and returned with the elapsed time in a
 * BackupResult. Finally, older backups of the same profile beyond the profile's limit are deleted
 * from the backup directory, keeping the newest.
 */
package de.valsalio.ggBackup.engine;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.valsalio.ggBackup.GgBackup;
import de.valsalio.ggBackup.core.BackupResult;
import de.valsalio.ggBackup.model.BackupMetadata;
import de.valsalio.ggBackup.profile.BackupProfile;
import de.valsalio.ggBackup.profile.CompressionType;
import de.valsalio.ggBackup.target.BackupTarget;
import de.valsalio.ggBackup.target.CustomTarget;
import de.valsalio.ggBackup.target.PluginTarget;
import de.valsalio.ggBackup.target.WorldTarget;
import de.valsalio.ggBackup.util.SafeWorldExecution;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

public class BackupEngine {
    private final GgBackup plugin;
    /**
     * Read once from the config in the constructor, so a later change to the configured directory
     * is not seen by this instance.
     */
    private final Path backupDirectory;
    private final SafeWorldExecution safeExecution;

    public BackupEngine(GgBackup plugin) {
        this.plugin = plugin;
        this.backupDirectory = plugin.getConfigManager().getBackupDirectory();
        this.safeExecution = new SafeWorldExecution(plugin);

        try {
            // A failure here is only logged; the engine is still constructed and later writes into
            // the directory report their own errors.
            Files.createDirectories(backupDirectory);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to create backup directory", e);
        }
    }

    /**
     * Any exception, including a failed preparation, ends in a failure result rather than a throw;
     * after a failed preparation, targets already prepared are never finalized.
     */
    public BackupResult performBackup(BackupProfile profile, UUID backupId) {
        Instant startTime = Instant.now();
        // Mutable counters shared with the archive and copy helpers, which add to them per file;
        // their final values go into the success result.
        AtomicLong filesBackedUp = new AtomicLong(0);
        AtomicLong bytesProcessed = new AtomicLong(0);

        try {
            // Sort targets by priority
            List<BackupTarget> sortedTargets = new ArrayList<>(profile.getTargets());
            // Reversed so the highest priority comes first: priorities 1, 5, 3 become 5, 3, 1.
            // Sorting a copy leaves the order of the profile's own list untouched. This order is
            // used for preparation, archiving, metadata and finalizing alike.
            sortedTargets.sort(Comparator.comparingInt(BackupTarget::getPriority).reversed());

            plugin.getLogger().info("Preparing " + sortedTargets.size() + " targets for backup...");

            // Prepare all targets synchronously
            for (BackupTarget target : sortedTargets) {
                if (!target.isAvailable()) {
                    plugin.getLogger().warning("Target not available: " + target.getDisplayName());
                    continue;
                }

                try {
                    // Run prepareBackup SYNCHRONOUSLY on main thread
                    safeExecution.executeOnMainThread(() -> {
                        try {
                            target.prepareBackup();
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }, 60L);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to prepare target: " + target.getDisplayName(), e);
                    throw new IOException("Preparation failed", e);
                }
            }

            // Generate archive path
            Path archivePath = generateArchivePath(profile);

            // Create metadata
            BackupMetadata metadata = createMetadata(profile, sortedTargets);

            // Stream-based compression - files are read directly from disk
            try {
                switch (profile.getCompression()) {
                    case ZIP:
                        createZipArchive(sortedTargets, archivePath, metadata, filesBackedUp, bytesProcessed);
                        break;
                    case NONE:
                        copyWithoutCompression(sortedTargets, archivePath, filesBackedUp, bytesProcessed);
                        break;
                    default:
                        throw new UnsupportedOperationException("Compression type not supported: " + profile.getCompression());
                }
            } finally {
                // Finalize all targets synchronously, also when writing the archive failed
                for (BackupTarget target : sortedTargets) {
                    // Skips unavailable targets again, matching the preparation loop; a failure in
                    // one target is logged and the remaining targets are still finalized.
                    if (!target.isAvailable()) {
                        continue;
                    }

                    try {
                        safeExecution.executeOnMainThread(() -> {
                            try {
                                target.finalizeBackup();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }, 30L);
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, "Failed to finalize target: " + target.getDisplayName(), e);
                        // Continue with other targets
                    }
                }
            }

            // Cleanup old backups
            cleanupOldBackups(profile);

            Duration duration = Duration.between(startTime, Instant.now());
            long compressedSize = 0;
            // Stays 0 when no archive file was written, as with the plain folder of NONE.
            if (Files.isRegularFile(archivePath)) {
                compressedSize = Files.size(archivePath);
            }

            return BackupResult.success(backupId, archivePath, filesBackedUp.get(),
                    bytesProcessed.get(), compressedSize, duration);

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Backup failed", e);
            return BackupResult.failure(backupId, e.getMessage());
        }
    }

    /**
     * Records one entry per target with a type label and a source path. World and custom targets
     * use their first target path. Plugin targets use "plugins/" plus the identifier. Any other
     * class gets "unknown" with an empty path. When listing paths throws, only a warning is logged
     * and the path stays empty.
     */
    private BackupMetadata createMetadata(BackupProfile profile, List<BackupTarget> targets) {
        BackupMetadata metadata = new BackupMetadata(
                profile.getName(),
                LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        );

        for (BackupTarget target : targets) {

            String originalPath = "";

            String type;

            if (target instanceof WorldTarget) {
                type = "world";
                // Get first path of world target
                try {
                    var paths = target.getTargetPaths();
                    if (!paths.isEmpty()) {
                        originalPath = paths.get(0).toString();
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not get path for world target: " + target.getIdentifier());
                }
            } else if (target instanceof PluginTarget) {
                type = "plugin";
                // For PluginTargets, always use the plugin directory path, not a file path
                originalPath = "plugins/" + target.getIdentifier();
            } else if (target instanceof CustomTarget) {
                type = "custom";
                // For CustomTargets, use the actual first path if available
                try {
                    var paths = target.getTargetPaths();
                    if (!paths.isEmpty()) {
                        originalPath = paths.get(0).toString();
                    }
                } catch (IOException e) {
                    plugin.getLogger().warning("Could not get path for custom target: " + target.getIdentifier());
                }
            } else {
                type = "unknown";
            }

            metadata.addTarget(target.getIdentifier(), type, originalPath);
        }

        return metadata;
    }

    private void createZipArchive(List<BackupTarget> targets, @NotNull Path archivePath, BackupMetadata metadata,
                                  AtomicLong filesBackedUp, AtomicLong bytesProcessed) throws IOException {
        // The metadata entry is written before any file, so it is always the first entry in the
        // archive.
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(archivePath))) {

            // Passed straight to setLevel, which for a Deflater accepts -1 (default) or 0 to 9 and
            // throws IllegalArgumentException otherwise, failing the backup.
            int compressionLevel = plugin.getConfigManager().getCompressionLevel();
            zos.setLevel(compressionLevel);

            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String metadataJson = gson.toJson(metadata);

            ZipEntry metadataEntry = new ZipEntry(BackupMetadata.ENTRY_NAME);
            zos.putNextEntry(metadataEntry);
            zos.write(metadataJson.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            // Plain holders for progress state; nothing here runs concurrently, they only keep the
            // values mutable.
            AtomicLong lastLogTime = new AtomicLong(System.currentTimeMillis());
            AtomicLong lastLoggedFiles = new AtomicLong(0); // File count at the last progress log

            // Add files directly from their current location
            for (BackupTarget target : targets) {
                if (!target.isAvailable()) continue;
                List<Path> targetPaths = target.getTargetPaths();

                for (Path targetPath : targetPaths) {
                    if (!Files.exists(targetPath)) continue;

                    // Every entry of a target goes under a folder named by its identifier, e.g.
                    // world target "world" gives "world/level.dat".
                    String root = target.getIdentifier();

                    if (target instanceof PluginTarget) {
                        if (Files.isDirectory(targetPath)) {
                            // Relativizing against the parent keeps the directory's own name: for
                            // identifier "Foo" and path plugins/Foo, file plugins/Foo/config.yml
                            // becomes entry "Foo/Foo/config.yml".
                            addDirectoryToZip(zos, targetPath, targetPath.getParent(), root, filesBackedUp, bytesProcessed);
                        } else {
                            addFileToZip(zos, targetPath, targetPath.getParent(), root, filesBackedUp, bytesProcessed);
                        }
                    } else {
                        if (Files.isDirectory(targetPath)) {
                            // Here the directory is its own base, so its name is dropped and its
                            // contents sit directly under the identifier folder.
                            addDirectoryToZip(zos, targetPath, targetPath, root, filesBackedUp, bytesProcessed);
                        } else {
                            // Absolute, so a file directly in the server folder still has a parent.
                            addFileToZip(zos, targetPath.toAbsolutePath(), targetPath.toAbsolutePath().getParent(), root, filesBackedUp, bytesProcessed);
                        }
                    }

                    // Progress logging at most every 5 seconds
                    long currentTime = System.currentTimeMillis();
                    // Checked only after a whole target path is written, so one large directory
                    // logs at most once, after it completes. The "files/5s" figure is the count
                    // since the last log, even when more than 5 seconds passed: 1200 files now and
                    // 900 at the last log prints 300.
                    if (currentTime - lastLogTime.get() > 5000) {
                        long files = filesBackedUp.get();
                        long bytes = bytesProcessed.get();
                        long filesSinceLastLog = files - lastLoggedFiles.get();

                        plugin.getLogger().info("Backup progress: " + files + " files, " +
                                formatBytes(bytes) + " (" + filesSinceLastLog + " files/5s)");
                        lastLogTime.set(currentTime);
                        lastLoggedFiles.set(files);
                    }
                }
            }
        }
    }

    /**
     * Walks the tree and adds each regular file under rootPrefix. Only files become entries, so
     * empty directories are not stored.
     */
    private void addDirectoryToZip(ZipOutputStream zos, Path directory, Path baseDir, String rootPrefix,
                                   AtomicLong filesBackedUp, AtomicLong bytesProcessed) throws IOException {
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
                // Files named session.lock are skipped wherever they appear in the tree.
                if (file.getFileName().toString().equals("session.lock")) {
                    return FileVisitResult.CONTINUE;
                }

                addFileToZip(zos, file, baseDir, rootPrefix, filesBackedUp, bytesProcessed);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public @NotNull FileVisitResult visitFileFailed(@NotNull Path file, IOException exc) {
                plugin.getLogger().warning("Failed to backup file: " + file + " - " + exc.getMessage());
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void addFileToZip(ZipOutputStream zos, Path file, Path baseDir, String rootPrefix,
                              AtomicLong filesBackedUp, AtomicLong bytesProcessed) throws IOException {
        // Entry name is the path relative to baseDir, under rootPrefix
        Path relativePath = baseDir.relativize(file);
        // Backslashes are turned into '/' so entry names use ZIP separators on Windows too.
        String entryName = rootPrefix + "/" + relativePath.toString().replace('\\', '/');

        ZipEntry entry = new ZipEntry(entryName);
        // Keeps the source file's modification time on the entry.
        entry.setTime(Files.getLastModifiedTime(file).toMillis());
        zos.putNextEntry(entry);

        // Streams the file into the open entry without loading it whole; the returned count is
        // what gets added to bytesProcessed.
        long bytes = Files.copy(file, zos);

        zos.closeEntry();

        filesBackedUp.incrementAndGet();
        bytesProcessed.addAndGet(bytes);
    }

    /**
     * Uses 1024-based units with two decimals, e.g. 1536 gives "1.50 KB" and 3221225472 gives
     * "3.00 GB". String.format uses the default locale, so the decimal mark may be a comma.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    private void copyWithoutCompression(List<BackupTarget> targets, @NotNull Path destinationDir,
                                        AtomicLong filesBackedUp, AtomicLong bytesProcessed) throws IOException {
        // The destination folder is created first; no metadata file is written in this mode.
        Files.createDirectories(destinationDir);

        for (BackupTarget target : targets) {
            if (!target.isAvailable()) continue;
            List<Path> targetPaths = target.getTargetPaths();

            for (Path targetPath : targetPaths) {
                if (!Files.exists(targetPath)) continue;

                // Each source lands under its last name component only, so two paths with the same
                // final name go to the same destination, and a later file replaces an earlier one.
                Path destination = destinationDir.resolve(targetPath.getFileName());

                if (Files.isDirectory(targetPath)) {
                    copyDirectory(targetPath, destination, filesBackedUp, bytesProcessed);
                } else {
                    Files.copy(targetPath, destination, StandardCopyOption.REPLACE_EXISTING);
                    filesBackedUp.incrementAndGet();
                    // Size is read from the source after copying, matching the ZIP path's byte
                    // count.
                    bytesProcessed.addAndGet(Files.size(targetPath));
                }
            }
        }
    }

    /**
     * Mirrors the tree under destination, creating each directory before its files are visited.
     * This visitor has no visitFileFailed override, so an unreadable file ends the walk with an
     * IOException.
     */
    private void copyDirectory(@NotNull Path source, @NotNull Path destination,
                               AtomicLong filesBackedUp, AtomicLong bytesProcessed) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) throws IOException {
                // Relativizing the root against itself gives an empty path, so the first call
                // creates destination itself.
                Path targetDir = destination.resolve(source.relativize(dir));
                Files.createDirectories(targetDir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {

                // As in the ZIP walk, session.lock files are not copied.
                if (file.getFileName().toString().equals("session.lock")) {
                    return FileVisitResult.CONTINUE;
                }

                Path targetFile = destination.resolve(source.relativize(file));
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                filesBackedUp.incrementAndGet();
                bytesProcessed.addAndGet(Files.size(file));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Fills the {profile}, {date} (yyyy-MM-dd) and {time} (HH-mm) placeholders. E.g.
     * "{profile}_{date}_{time}" for profile survival at 14:30 gives survival_<yyyy-MM-dd>_14-30,
     * plus ".zip" when compression is ZIP.
     */
    private Path generateArchivePath(BackupProfile profile) {
        String pattern = plugin.getConfigManager().getBackupNamePattern();
        LocalDateTime now = LocalDateTime.now();

        String date = now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String time = now.format(DateTimeFormatter.ofPattern("HH-mm"));

        String fileName = pattern
                .replace("{profile}", profile.getName())
                .replace("{date}", date)
                .replace("{time}", time);

        if (!fileName.endsWith(".zip") && profile.getCompression() == CompressionType.ZIP) {
            fileName = fileName + ".zip";
        }

        return backupDirectory.resolve(fileName);
    }

    /**
     * Keeps the newest maxBackups archives of this profile in the backup directory and deletes the
     * rest.
     */
    private void cleanupOldBackups(BackupProfile profile) throws IOException {

        int maxBackups = profile.getMaxBackupsToKeep();
        plugin.getLogger().info("Max backups for profile " + profile.getName() + ": " + maxBackups);
        // Zero or a negative limit disables cleanup entirely.
        if (maxBackups <= 0) return;

        String profilePrefix = profile.getName() + "_";

        try (Stream<Path> files = Files.list(backupDirectory)) {
            // Only regular files are listed, so the folders written by NONE are never counted or
            // deleted here.
            List<Path> backupFiles = files
                    .filter(Files::isRegularFile)
                    // The date must follow the prefix, so profile "a" leaves the archives of "a_b" alone.
                    .filter(p -> p.getFileName().toString().matches(Pattern.quote(profilePrefix) + "\\d{4}-\\d{2}-\\d{2}_.*"))
                    // Extrahiere den Zeitstempel aus dem Dateinamen
                    .sorted(Comparator.<Path, LocalDateTime>comparing(p -> {
                        String filename = p.getFileName().toString();

                        // Format: {profile}_{date}_{time}.zip
                        // Beispiel: survival_2024-01-15_14-30.zip
                        try {
                            // Extrahiere Datum und Zeit aus dem Dateinamen
                            String[] parts = filename.split("_");
                            // For survival_<date>_14-30.zip the parts are the name, the date and
                            // "14-30.zip". A profile name containing an underscore shifts the
                            // parts, so the parse throws and the modification time below is used
                            // instead.
                            if (parts.length >= 3) {
                                // parts[0] = profile name
                                // parts[1] = date (yyyy-MM-dd)
                                // parts[2] = time (HH-mm.zip)

                                String dateStr = parts[1]; // yyyy-MM-dd
                                String timeStr = parts[2].replace(".zip", "")
                                        .replace(".tar", "")
                                        .replace(".gz", ""); // HH-mm

                                // Konvertiere zu LocalDateTime
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm");
                                // Throws DateTimeParseException when the pieces don't match, e.g.
                                // a time piece with extra text; that is caught and logged below.
                                return LocalDateTime.parse(dateStr + "_" + timeStr, formatter);
                            }
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to parse timestamp from: " + filename);
                        }

                        // Fallback: Dateisystem-Zeit als letzte Option
                        try {
                            return Files.getLastModifiedTime(p)
                                    .toInstant()
                                    .atZone(ZoneId.systemDefault())
                                    .toLocalDateTime();
                        } catch (IOException e) {
                            // LocalDateTime.MIN sorts oldest, so after the reversal such files
                            // come last and are the first to be deleted.
                            return LocalDateTime.MIN;
                        }
                    }).reversed())
                    .toList();

            // With maxBackups 2 and five matching files sorted newest first, indices 2, 3 and 4
            // are deleted.
            if (backupFiles.size() > maxBackups) {
                // backupFiles ist bereits sortiert (neueste zuerst)
                // Lösche alles ab Index maxBackups
                for (int i = maxBackups; i < backupFiles.size(); i++) {
                    Path oldBackup = backupFiles.get(i);
                    // Any IOException here stops the loop and propagates to performBackup, turning
                    // the run into a failure result.
                    Files.deleteIfExists(oldBackup);
                    plugin.getLogger().info("Deleted old backup: " + oldBackup.getFileName());
                }
            }
        }
    }

    public void shutdown() {
        // Holds no resources to release; it only logs.
        plugin.getLogger().info("Backup engine shutdown complete");
    }
}
