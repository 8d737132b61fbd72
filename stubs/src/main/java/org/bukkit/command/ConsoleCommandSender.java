// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.command;

/**
 * The server console, which holds every permission.
 */
public interface ConsoleCommandSender extends CommandSender {
}
