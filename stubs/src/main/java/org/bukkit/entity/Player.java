// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

/**
 * An online player.
 */
public interface Player extends CommandSender {

    boolean isOp();

    Spigot spigot();

    /**
     * Messages built from chat components; the server's player overrides it.
     */
    class Spigot {

        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported by this player");
        }
    }
}
