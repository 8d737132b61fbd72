// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.command;

/**
 * A command that senders can run by its name.
 */
public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
