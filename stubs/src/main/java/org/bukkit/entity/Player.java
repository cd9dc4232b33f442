// Stand-in for the Bukkit API: an online player of the stand-in server. What reaches his client
// (chat, plug-in messages on the channels it listens on, a kick) is shown with his name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final Set<String> channels;
    private boolean op;

    public Player(Server server, String name, Set<String> channels) {
        this.server = server;
        this.name = name;
        this.channels = channels;
    }

    /** An offline-mode id: the same each time this name joins. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return server.getOnlinePlayers().contains(this);
    }

    @Override public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Ops hold every permission, other players none. */
    @Override public boolean hasPermission(String permission) {
        return op;
    }

    @Override public void sendMessage(String message) {
        server.show(name + " chat: " + message);
    }

    public void kickPlayer(String message) {
        if (!isOnline()) return;
        server.show(name + " kicked: " + message);
        server.quit(this);
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Channel " + channel + " is not registered as outgoing");
        }
        if (channels.contains(channel)) server.show(name + " <- " + channel + ": " + new String(message, StandardCharsets.UTF_8));
    }

    public Set<String> getListeningPluginChannels() {
        return channels;
    }
}
