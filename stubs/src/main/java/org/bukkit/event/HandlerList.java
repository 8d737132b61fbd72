// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.event;

/**
 * The handlers of one event type. The stand-in server keeps the registered handlers itself, so this
 * holds nothing; event classes still declare one, as the real API asks.
 */
public class HandlerList {
}
