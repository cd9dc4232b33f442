// Stand-in for the Bukkit API: a player or the console, as a command's sender.
package org.bukkit.command;

public interface CommandSender {
    boolean hasPermission(String permission);

    boolean isOp();

    void sendMessage(String message);
}
