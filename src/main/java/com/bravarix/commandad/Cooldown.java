/*
 * Tracks when each key's reward cooldown ends, in milliseconds, in one static map shared by every
 * caller, and persists it as a properties file. readCooldowns replaces the map's contents from
 * disk and saveCooldowns writes back only entries still running, so expired ones drop out of the
 * file. setDataFolder must come before either, or the file is read and written relative to the
 * working directory. Keys are plain strings, so the UUID overloads and the name-based ones address
 * separate entries.
 */
package com.bravarix.commandad;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Reward cooldowns by player, kept as end times in milliseconds and saved in the data folder.
 */
public class Cooldown {
    private static final String fileName = "cooldowns.properties";
    private static HashMap<String, Long> cooldowns = new HashMap<String, Long>();
    private static String dataFolder = ".";

    public static void setDataFolder(String folder) {
        dataFolder = folder;
    }

    public static void readCooldowns() {
        cooldowns.clear();
        Properties saved = new Properties();
        // A missing or unreadable file leaves the map empty instead of failing start-up.
        try (FileInputStream in = new FileInputStream(new File(dataFolder, fileName))) {
            saved.load(in);
        } catch (IOException e) {
            return; // Nothing saved yet
        }
        for (String player : saved.stringPropertyNames()) {
            cooldowns.put(player, Long.parseLong(saved.getProperty(player)));
        }
    }

    public static void saveCooldowns() {
        Properties saved = new Properties();
        for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
            if (playerOnCooldown(entry.getKey())) {
                saved.setProperty(entry.getKey(), entry.getValue().toString());
            }
        }
        new File(dataFolder).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dataFolder, fileName))) {
            saved.store(out, "Cooldown end times in milliseconds");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void addPlayer(String name, int minutes) {
        // The long literal keeps minutes * 60000 from overflowing int; 5 minutes ends 300000 ms
        // from now.
        cooldowns.put(name, System.currentTimeMillis() + minutes * 60000L);
    }

    public static void addPlayer(UUID id) {
        addPlayer(id.toString(), BravarixAccessor.getCommandAd().getCooldownMinutes());
    }

    public static boolean playerOnCooldown(String name) {
        return getCooldownLeft(name) > 0;
    }

    public static boolean playerOnCooldown(UUID id) {
        return playerOnCooldown(id.toString());
    }

    public static long getCooldownLeft(String name) {
        Long end = cooldowns.get(name);
        // An unknown key and a past end time both read as 0, never negative.
        return end == null ? 0 : Math.max(0, end - System.currentTimeMillis());
    }

    public static long getCooldownLeft(UUID id) {
        return getCooldownLeft(id.toString());
    }

    public static String getCooldownMessage(String name) {
        // Rounds up, so 1 ms left still shows as 1 minute.
        long minutes = (getCooldownLeft(name) + 59999) / 60000;
        return BravarixAccessor.getCommandAd().cooldownMessage.replaceAll("<cooldown>", "" + minutes);
    }

    public static void clearCooldown(String name) {
        cooldowns.remove(name);
    }

    public static void clearAllCooldowns() {
        cooldowns.clear();
    }
}
