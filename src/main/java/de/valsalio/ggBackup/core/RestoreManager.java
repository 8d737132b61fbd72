package de.valsalio.ggBackup.core;

import com.google.gson.Gson;

import de.valsalio.ggBackup.GgBackup;
import de.valsalio.ggBackup.model.BackupMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the zip archives in the backup directory and puts their files back where they were backed up
 * from. The directory is read from the current configuration at each call, so it follows a reload.
 */
public class RestoreManager {

    private final GgBackup plugin;

    public RestoreManager(GgBackup plugin) {
        this.plugin = plugin;
    }

    /**
     * The archives, newest first. An archive whose metadata cannot be read is skipped with a warning.
     */
    public List<BackupInfo> listBackups() throws IOException {
        Path directory = plugin.getConfigManager().getBackupDirectory();
        List<BackupInfo> backups = new ArrayList<>();
        if (!Files.isDirectory(directory)) {
            return backups;
        }

        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".zip") && Files.isRegularFile(p)).toList()) {
                try (ZipFile zip = new ZipFile(file.toFile())) {
                    BackupMetadata metadata = readMetadata(zip);
                    backups.add(new BackupInfo(file, metadata.getProfileName(),
                            LocalDateTime.parse(metadata.getTimestamp()), Files.size(file)));
                } catch (IOException | RuntimeException e) {
                    plugin.getLogger().warning("Skipping unreadable backup " + file.getFileName() + ": " + e.getMessage());
                }
            }
        }

        backups.sort(Comparator.comparing((BackupInfo backup) -> backup.timestamp).reversed());
        return backups;
    }

    public List<BackupInfo> listBackupsByProfile(String profile) throws IOException {
        return listBackups().stream()
                .filter(backup -> backup.getProfileName().equals(profile))
                .collect(Collectors.toList());
    }

    /**
     * Puts every file of the archive back, replacing what is there.
     */
    public void restoreFull(Path archive) throws IOException {
        restore(archive, null);
    }

    /**
     * Puts back the files of one world; a world the archive lacks is an error.
     */
    public void restoreWorld(Path archive, String worldName) throws IOException {
        restore(archive, worldName);
    }

    private void restore(Path archive, String worldName) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            List<BackupMetadata.TargetInfo> targets = readMetadata(zip).getTargets().stream()
                    .filter(t -> worldName == null || ("world".equals(t.getType()) && t.getIdentifier().equals(worldName)))
                    .toList();
            if (worldName != null && targets.isEmpty()) {
                throw new IOException("World '" + worldName + "' is not in " + archive.getFileName());
            }

            int restored = 0;
            for (ZipEntry entry : Collections.list(zip.entries())) {
                Path destination = entry.isDirectory() ? null : destination(entry.getName(), targets);
                if (destination == null) {
                    continue;
                }
                Files.createDirectories(destination.toAbsolutePath().getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, destination, StandardCopyOption.REPLACE_EXISTING);
                }
                restored++;
            }
            plugin.getLogger().info("Restored " + restored + " files from " + archive.getFileName());
        }
    }

    /**
     * Where an entry goes back to, following the layout BackupEngine writes: the target whose identifier
     * is the longest leading folder of the entry name owns it. Plugin entries are relative to the plugins
     * folder; a custom file is stored under its own name; world and custom folders hold the paths inside
     * them. Entries of no target, such as the metadata, give null.
     */
    private Path destination(String entryName, List<BackupMetadata.TargetInfo> targets) {
        BackupMetadata.TargetInfo owner = null;
        for (BackupMetadata.TargetInfo target : targets) {
            if (entryName.startsWith(target.getIdentifier() + "/")
                    && (owner == null || target.getIdentifier().length() > owner.getIdentifier().length())) {
                owner = target;
            }
        }
        if (owner == null) {
            return null;
        }

        String inside = entryName.substring(owner.getIdentifier().length() + 1);
        if ("plugin".equals(owner.getType())) {
            return plugin.getDataFolder().toPath().getParent().resolve(inside);
        }
        Path original = Paths.get(owner.getOriginalPath());
        if ("custom".equals(owner.getType()) && !Files.isDirectory(original)
                && inside.equals(String.valueOf(original.getFileName()))) {
            return original;
        }
        return original.resolve(inside);
    }

    private BackupMetadata readMetadata(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry(BackupMetadata.ENTRY_NAME);
        if (entry == null) {
            throw new IOException("no " + BackupMetadata.ENTRY_NAME);
        }
        try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, BackupMetadata.class);
        }
    }

    /**
     * One archive in the backup directory.
     */
    public static class BackupInfo {
        private final Path path;
        private final String profileName;
        private final LocalDateTime timestamp;
        private final long size;

        private BackupInfo(Path path, String profileName, LocalDateTime timestamp, long size) {
            this.path = path;
            this.profileName = profileName;
            this.timestamp = timestamp;
            this.size = size;
        }

        public Path getPath() {
            return path;
        }

        public String getFileName() {
            return path.getFileName().toString();
        }

        public String getProfileName() {
            return profileName;
        }

        /**
         * Day first with a 24-hour clock, as /backup next shows times.
         */
        public String getFormattedTimestamp() {
            return timestamp.format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm"));
        }

        public String getFormattedSize() {
            return BackupResult.formatBytes(size);
        }
    }
}
