// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.scheduler;

public interface BukkitTask {

    /**
     * Keeps the task from running again; a run that has begun goes on.
     */
    void cancel();
}
