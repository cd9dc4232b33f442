// Stand-in for a game server's console: in the working folder, the server root, it loads and
// enables plugins/*.jar, ticks 20 times a second, and runs each line of standard input on the
// server's thread between ticks: join, info, op, quit, as, reload, stop, or a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Console {
    /** The fields of the client mod's report, in order: boolean, UTF, UTF, long, long, UTF, UTF. */
    private static final String INFO_FIELDS = "bUUllUU";

    private Console() {}

    /** Work for the server's thread, whose fault is printed and does not stop the server. */
    private interface Work {
        void run() throws Exception;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out::println);
        PluginManager plugins = server.getPluginManager();
        ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
        thread.submit(() -> guarded(plugins::loadPlugins)).get();
        thread.scheduleAtFixedRate(() -> guarded(() -> server.tick(1)), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
            String[] words = line.trim().split("\\s+");
            if (!words[0].isEmpty()) thread.submit(() -> guarded(() -> run(server, words))).get();
        }
        thread.submit(plugins::disablePlugins).get();
        thread.shutdownNow();
    }

    private static void guarded(Work work) {
        try {
            work.run();
        } catch (Exception e) {
            System.out.println("Error: " + e);
        }
    }

    private static void run(Server server, String[] words) throws Exception {
        PluginManager plugins = server.getPluginManager();
        String[] tail = words.length > 2 ? Arrays.copyOfRange(words, 2, words.length) : new String[0];
        switch (words[0]) {
            case "join" -> server.join(words[1], tail);
            case "info" -> server.getMessenger().dispatchIncomingMessage(player(server, words[1]), "ssge:shader_info", info(tail));
            case "op" -> player(server, words[1]).setOp(true);
            case "quit" -> server.quit(player(server, words[1]));
            case "as" -> server.dispatchCommand(player(server, words[1]), String.join(" ", tail));
            case "reload" -> {
                plugins.disablePlugins();
                plugins.loadPlugins();
            }
            default -> server.dispatchCommand(server.console, String.join(" ", words));
        }
    }

    private static Player player(Server server, String name) {
        return server.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player online named " + name));
    }

    /** Writes the fields given, as the client mod does; fewer fields make a shorter message. */
    private static byte[] info(String[] fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < fields.length && i < INFO_FIELDS.length(); i++) {
            switch (INFO_FIELDS.charAt(i)) {
                case 'b' -> out.writeBoolean(Boolean.parseBoolean(fields[i]));
                case 'l' -> out.writeLong(Long.parseLong(fields[i]));
                default -> out.writeUTF(fields[i]);
            }
        }
        return bytes.toByteArray();
    }
}
