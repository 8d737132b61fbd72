// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit;

import java.io.File;

/**
 * A loaded world: its name, its folder and its auto-save flag.
 */
public interface World {

    String getName();

    File getWorldFolder();

    void save();

    boolean isAutoSave();

    void setAutoSave(boolean value);
}
