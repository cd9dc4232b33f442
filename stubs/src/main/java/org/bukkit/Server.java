// Stand-in for a game server: online players, a tick clock that runs scheduled tasks, plug-in
// channels and commands. What reaches a player, and the plug-ins' log, goes to one output.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;

public class Server {
    private record Task(long due, Runnable task) {}

    private final Consumer<String> out;
    private final List<Player> players = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager;
    private long currentTick;

    /** The console holds every permission. */
    public final CommandSender console = new CommandSender() {
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public boolean isOp() { return true; }
        @Override public void sendMessage(String message) { show(message); }
    };

    /** A server whose root folder holds plugins/; the current server for {@link Bukkit}. */
    public Server(File root, Consumer<String> out) {
        this.out = out;
        this.pluginManager = new PluginManager(this, new File(root, "plugins"));
        Bukkit.server = this;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    public void show(String line) {
        out.accept(line);
    }

    /** A player joins, his client listening on the channels given. */
    public Player join(String name, String... channels) {
        Player player = new Player(this, name, Set.copyOf(Arrays.asList(channels)));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        if (players.remove(player)) pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** Runs the task on the server's thread once that many ticks have passed (at least one). */
    public void schedule(long delay, Runnable task) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    public void cancelTasks() {
        tasks.clear();
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (Task t : tasks.stream().filter(t -> t.due <= currentTick).toList()) {
                if (tasks.remove(t)) t.task.run();
            }
        }
    }

    /** A command line typed by the sender, without the leading slash. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command command = pluginManager.getCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
