// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The running server; standin.StandInServer is the one implementation.
 */
public interface Server {

    ConsoleCommandSender getConsoleSender();

    List<World> getWorlds();

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    /**
     * Sends the message to every player and the console, and returns the number of players reached.
     */
    int broadcastMessage(String message);

    boolean isPrimaryThread();

    boolean getOnlineMode();

    String getVersion();

    String getName();
}
