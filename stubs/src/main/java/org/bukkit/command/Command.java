// Stand-in for the Bukkit API: a command that a plug-in declares in its plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class Command {
    private final String name;
    private final String usage;
    private final JavaPlugin plugin;

    public Command(String name, String usage, JavaPlugin plugin) {
        this.name = name;
        this.usage = usage;
        this.plugin = plugin;
    }

    public String getName() {
        return name;
    }

    /** Hands the command to its plug-in; when the plug-in returns false the sender gets the usage. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (!plugin.onCommand(sender, this, label, args)) sender.sendMessage(usage);
    }
}
