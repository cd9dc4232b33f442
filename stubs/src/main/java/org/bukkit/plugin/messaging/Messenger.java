// Stand-in for the Bukkit API: plug-in channel registrations, and delivery of a client's message
// to the plug-ins that registered its channel as incoming.
package org.bukkit.plugin.messaging;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private record Registration(JavaPlugin plugin, String channel, PluginMessageListener listener) {}

    private final Set<Registration> incoming = new LinkedHashSet<>();
    private final Set<Registration> outgoing = new LinkedHashSet<>();

    /**
     * Takes any channel name without a check, unlike Bukkit, which throws for an invalid channel
     * name.
     */
    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.add(new Registration(plugin, channel, null));
    }

    public void unregisterOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        outgoing.remove(new Registration(plugin, channel, null));
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Registration(plugin, channel, listener));
    }

    public void unregisterIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.remove(new Registration(plugin, channel, listener));
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.contains(new Registration(plugin, channel, null));
    }

    public void unregisterAll() {
        incoming.clear();
        outgoing.clear();
    }

    /** A message that the player's client sent on the channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Registration r : List.copyOf(incoming)) {
            if (r.channel.equals(channel)) r.listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
