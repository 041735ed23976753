/* Stand-in (stubs/) for Bukkit's plug-in manager: loads the jars in plugins/, enables them in depend order,
   calls the @EventHandler methods of enabled plug-ins and keeps their commands. */
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<String>> depends = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void addPlugin(JavaPlugin plugin, String name, File jar, File dataFolder, List<String> depend) {
        plugin.init(name, jar, dataFolder);
        plugins.put(name, plugin);
        depends.put(name, depend);
    }

    /** One class loader holds every plug-in jar, so that a plug-in sees the classes of those it depends on. */
    @SuppressWarnings("unchecked")
    public void loadPlugins(File folder) throws IOException, ReflectiveOperationException {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
        for (File jar : jars) {
            Map<String, Object> description;
            try (JarFile file = new JarFile(jar)) {
                description = new Yaml().load(file.getInputStream(file.getEntry("plugin.yml")));
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
            List<String> depend = (List<String>) description.get("depend");
            addPlugin(plugin, name, jar, new File(folder, name), depend == null ? Collections.<String>emptyList() : depend);
            Map<String, Object> declared = (Map<String, Object>) description.get("commands");
            for (String command : declared == null ? Collections.<String>emptySet() : declared.keySet()) {
                commands.put(command, new PluginCommand(plugin));
            }
        }
    }

    public void enablePlugins() {
        boolean progress = true;
        while (progress) {
            progress = false;
            for (JavaPlugin plugin : plugins.values()) {
                if (!enabled.contains(plugin) && dependenciesEnabled(plugin)) {
                    enabled.add(plugin);
                    System.out.println("Enabling " + plugin.getName());
                    try {
                        plugin.setEnabled(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    progress = true;
                }
            }
        }
        for (JavaPlugin plugin : plugins.values()) {
            if (!enabled.contains(plugin)) {
                System.out.println("Could not enable " + plugin.getName() + ": it needs " + depends.get(plugin.getName()) + " enabled");
            }
        }
    }

    private boolean dependenciesEnabled(JavaPlugin plugin) {
        for (String name : depends.get(plugin.getName())) {
            if (!plugins.containsKey(name) || !plugins.get(name).isEnabled()) {
                return false;
            }
        }
        return true;
    }

    public void disablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            System.out.println("Disabling " + plugin.getName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public void disablePlugins() {
        for (int i = enabled.size() - 1; i >= 0; i--) {
            disablePlugin(enabled.get(i));
        }
    }

    /** The command of that name, if the plug-in that declares it is enabled. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = commands.get(name);
        return command != null && command.getPlugin().isEnabled() ? command : null;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Object[] {listener, method, plugin});
            }
        }
    }

    /**
     * Handlers run in the order they were registered, cancelled events included, and the event is
     * returned; Bukkit orders them by EventPriority, may skip cancelled events for ignoreCancelled
     * handlers and returns nothing.
     */
    public <T extends Event> T callEvent(T event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            // A handler gets any event that is an instance of its parameter type, subclasses
            // included, while Bukkit gives each event class a HandlerList of its own.
            if (((Plugin) handler[2]).isEnabled() && method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
        return event;
    }
}
