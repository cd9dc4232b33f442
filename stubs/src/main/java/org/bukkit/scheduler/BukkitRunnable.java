// Stand-in for the Bukkit API: a task run later on the server's thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(JavaPlugin plugin, long delayTicks) {
        plugin.getServer().schedule(delayTicks, this);
    }
}
