// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    Plugin getPlugin(String name);

    /**
     * Registers the listener's @EventHandler methods for as long as the plugin is enabled.
     */
    void registerEvents(Listener listener, Plugin plugin);

    /**
     * Hands the event to every registered handler of its type, on the calling thread.
     */
    void callEvent(Event event);

    void disablePlugin(Plugin plugin);
}
