/*
 * Backs up one Bukkit plugin: its data folder and, unless turned off, the JAR it was loaded from.
 * getTargetPaths adds each of the two only if it exists, while getEstimatedSize walks only the
 * data folder, so the JAR's bytes are left out of the estimate. The target counts as available
 * only while the plugin is enabled, and nothing happens before or after the backup.
 */
package de.valsalio.ggBackup.target;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.plugin.Plugin;

/**
 * Plugin data folder backup target
 */
public class PluginTarget implements BackupTarget {

    private final Plugin plugin;
    private final boolean includeJar;

    public PluginTarget(Plugin plugin) {
        // The one-argument form includes the JAR.
        this(plugin, true);
    }

    public PluginTarget(Plugin plugin, boolean includeJar) {
        this.plugin = plugin;
        this.includeJar = includeJar;
    }

    @Override
    public String getIdentifier() {
        return plugin.getName();
    }

    @Override
    public String getDisplayName() {
        return "Plugin: " + plugin.getName();
    }

    @Override
    public List<Path> getTargetPaths() throws IOException {
        List<Path> paths = new ArrayList<>();

        // Add plugin data folder
        Path dataFolder = plugin.getDataFolder().toPath();
        if (Files.exists(dataFolder)) {
            paths.add(dataFolder);
        }

        // Add plugin JAR if requested
        if (includeJar) {
            // Any failure in locating the JAR, such as a missing code source or a location that is
            // not a file URI, is swallowed, so the data folder is still returned.
            try {
                // Uses the code source of the plugin's main class; toURI before Path.of turns
                // percent-encoded characters, such as spaces in the folder name, back into a
                // usable path.
                Path jarPath = Path.of(plugin.getClass().getProtectionDomain()
                        .getCodeSource().getLocation().toURI());
                if (Files.exists(jarPath)) {
                    paths.add(jarPath);
                }
            } catch (Exception e) {
                // JAR path not accessible
            }
        }

        return paths;
    }

    @Override
    public TargetType getType() {
        return TargetType.PLUGIN;
    }

    @Override
    public void prepareBackup() throws IOException {
        // Nothing to prepare for plugins
    }

    @Override
    public void finalizeBackup() throws IOException {
        // Nothing to finalize
    }

    @Override
    public boolean isAvailable() {
        // A disabled plugin makes the target unavailable even when its folder and JAR still exist.
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public long getEstimatedSize() throws IOException {
        Path dataFolder = plugin.getDataFolder().toPath();
        if (!Files.exists(dataFolder)) {
            return 0;
        }

        // Walks with no depth limit, and an unreadable file adds zero bytes instead of failing the
        // whole estimate.
        try (Stream<Path> paths = Files.walk(dataFolder)) {
            return paths
                    .filter(Files::isRegularFile)
                    .mapToLong(path -> {
                        try {
                            return Files.size(path);
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .sum();
        }
    }

    @Override
    public int getPriority() {
        return 50;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
