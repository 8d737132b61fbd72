/*
 * Backs up one Bukkit world folder. prepareBackup saves the world and turns off auto-save so its
 * files are not rewritten during the backup, and finalizeBackup restores the earlier auto-save
 * setting. The two must be called in that order on the same instance, because the earlier setting
 * is kept in a field between the calls. getEstimatedSize sums every regular file in the folder
 * tree, and getAllWorlds wraps each loaded world.
 */
package de.valsalio.ggBackup.target;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Minecraft world backup target
 */
public class WorldTarget implements BackupTarget {

    private final World world;
    /**
     * Set only by prepareBackup; until that runs it is false, so finalizeBackup on its own would
     * leave auto-save turned off.
     */
    private boolean worldSavingWasEnabled;

    public WorldTarget(World world) {
        this.world = world;
    }

    @Override
    public String getIdentifier() {
        return world.getName();
    }

    @Override
    public String getDisplayName() {
        return "World: " + world.getName();
    }

    @Override
    public List<Path> getTargetPaths() throws IOException {
        List<Path> paths = new ArrayList<>();

        // Get world folder
        Path worldFolder = world.getWorldFolder().toPath();

        if (Files.exists(worldFolder)) {
            paths.add(worldFolder);
        }

        return paths;
    }

    @Override
    public TargetType getType() {
        return TargetType.WORLD;
    }

    @Override
    public void prepareBackup() throws IOException {
        // Save the world before backup
        world.save();

        // Disable auto-save during backup
        // Store original state so finalizeBackup can restore it
        worldSavingWasEnabled = world.isAutoSave();
        // The setting is read before being switched off, so a world that already had auto-save off
        // stays off after finalizeBackup.
        world.setAutoSave(false);
    }

    @Override
    public void finalizeBackup() throws IOException {
        // Re-enable auto-save using the original state captured in prepareBackup.
        world.setAutoSave(worldSavingWasEnabled);
    }

    @Override
    public boolean isAvailable() {
        // Checks the folder with File.exists, the same test the other methods make with
        // Files.exists.
        return world != null && world.getWorldFolder().exists();
    }

    @Override
    public long getEstimatedSize() throws IOException {
        Path worldFolder = world.getWorldFolder().toPath();
        if (!Files.exists(worldFolder)) {
            return 0;
        }

        // Unreadable files count as zero bytes, while an IOException from starting the walk
        // propagates to the caller.
        try (Stream<Path> paths = Files.walk(worldFolder)) {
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
        return 100; // Worlds have highest priority
    }

    public World getWorld() {
        return world;
    }

    /**
     * Get all loaded worlds as targets
     */
    public static List<WorldTarget> getAllWorlds() {
        List<WorldTarget> targets = new ArrayList<>();
        // Covers only the worlds loaded at the moment of the call; every call builds new
        // instances, each with its own saved auto-save flag.
        for (World world : Bukkit.getWorlds()) {
            targets.add(new WorldTarget(world));
        }
        return targets;
    }
}
