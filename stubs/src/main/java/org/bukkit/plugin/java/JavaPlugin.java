/* Stand-in (stubs/) for Bukkit's JavaPlugin: its data folder, its config.yml and its enabled state. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin, CommandExecutor {
    private String name;
    private File jar;
    private File dataFolder;
    private boolean enabled;
    private FileConfiguration config;

    /** Set by the server when it loads the plug-in from its jar (none for a built-in one). */
    public final void init(String name, File jar, File dataFolder) {
        this.name = name;
        this.jar = jar;
        this.dataFolder = dataFolder;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return Logger.getLogger(name);
    }

    public PluginCommand getCommand(String command) {
        // Gives the command of whichever enabled plug-in declares it, while Bukkit's gives only
        // this plug-in's own commands.
        return Bukkit.getPluginManager().getCommand(command);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // Reads only the data folder's config.yml, while Bukkit's also sets the jar's config.yml
        // as defaults.
        config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Writes the config.yml of the plug-in's own jar into its data folder, unless one is there. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        dataFolder.mkdirs();
        try (JarFile file = new JarFile(jar)) {
            Files.copy(file.getInputStream(file.getEntry("config.yml")), target.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
