/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;

    public PluginCommand(JavaPlugin plugin) {
        this.plugin = plugin;
        this.executor = plugin;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }
}
