// Stand-in for the Bukkit API: loads plug-ins from their plugin.yml, enables and disables them,
// holds their commands and hands events to their @EventHandler methods.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private record Handler(Listener listener, Method method) {}

    private final Server server;
    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<String, Command> commands = new HashMap<>();

    /** The folder holds the plug-in jars, and each plug-in's data folder under its name. */
    public PluginManager(Server server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    /** Loads and enables every jar in the plug-in folder, by name. */
    public void loadPlugins() throws IOException, ReflectiveOperationException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        Arrays.sort(jars);
        for (File jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            loadPlugin(loader.findResource("plugin.yml"), loader);
        }
    }

    /** Loads the plug-in that a plugin.yml describes, its classes from the loader, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(URL pluginYml, ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = pluginYml.openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = loader.loadClass((String) description.get("main")).asSubclass(JavaPlugin.class)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(folder, name));
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, props) -> commands.put(label.toLowerCase(Locale.ROOT), new Command(label, String.valueOf(props.get("usage")), plugin)));
        plugins.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plug-in and drops their listeners, commands, channels and pending tasks. */
    public void disablePlugins() {
        plugins.forEach(JavaPlugin::onDisable);
        plugins.clear();
        handlers.clear();
        commands.clear();
        server.getMessenger().unregisterAll();
        server.cancelTasks();
    }

    public Command getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Calls each registered handler whose parameter takes this event. */
    public void callEvent(Object event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }
}
