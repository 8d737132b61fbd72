// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.event;

/**
 * Something that happened on the server, handed to the @EventHandler methods of registered listeners.
 */
public abstract class Event {

    public abstract HandlerList getHandlers();
}
