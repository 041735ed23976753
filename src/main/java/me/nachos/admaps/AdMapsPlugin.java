/*
 * Bukkit plugin entry point. On enable it stores itself in a static field, registers the admaps
 * command and a player listener, loads link maps, and finally creates Campaigns. Static getters
 * share these objects with other classes.
 */
package me.nachos.admaps;

import me.nachos.admaps.command.AdMapsCommand;
import me.nachos.admaps.file.AdMapLoader;
import me.nachos.admaps.listener.PlayerListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class AdMapsPlugin extends JavaPlugin {

	private static AdMapsPlugin		plugin;
	private static Campaigns				campaigns;
	private static PlayerListener		players;

    public static int skip = 0;

	private static Long	tickCount     = 0l;


	@Override
	public void onEnable() {
		AdMapsPlugin.plugin = this;
		this.setupCommands();
		this.setupListeners();
		AdMapLoader.loadLinkMaps();
		this.sendEnabledMessage();
		// Created last because its constructor calls getPlugin() at once, and its timers call
		// getPlayers().
		AdMapsPlugin.campaigns = new Campaigns();
	}

	private void sendEnabledMessage() {
	}

	private void setupCommands() {
		getCommand("admaps").setExecutor(new AdMapsCommand());
	}

	private void setupListeners() {
		players = new PlayerListener();
		Bukkit.getPluginManager().registerEvents(players, this);
	}

	public static AdMapsPlugin getPlugin() {
		return AdMapsPlugin.plugin;
	}


	public static Campaigns getCampaigns() {
		return campaigns;
	}

	public static PlayerListener getPlayers() {
		return players;
	}

	

}
