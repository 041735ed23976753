/* Stand-in (stubs/) for the Minecraft server (CraftBukkit 1.8, v1_8_R3). It runs the plug-in jars in
   plugins/ and MapManager's stand-in, keeps the item frames of its worlds in frames.txt, and reads its
   console on standard input, where the players' part is played too: see the README. */
package org.bukkit.craftbukkit.v1_8_R3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.inventivetalent.mapmanager.MapManagerPlugin;

public class CraftServer extends Server {
    private static final File framesFile = new File("frames.txt");
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer();
        Bukkit.setServer(server);
        server.loadFrames();
        PluginManager plugins = server.getPluginManager();
        plugins.addPlugin(new MapManagerPlugin(), "MapManager", null, new File("plugins", "MapManager"), Collections.<String>emptyList());
        plugins.loadPlugins(new File("plugins"));
        plugins.enablePlugins();
        System.out.println("Done");
        Thread console = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.queue(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.queue("stop");
        });
        console.setDaemon(true);
        console.start();
        while (server.running) {
            server.getScheduler().tick();
            Thread.sleep(50);
        }
        plugins.disablePlugins();
        server.saveFrames();
        System.exit(0);
    }

    private void queue(String line) {
        getScheduler().runTaskLater(null, () -> {
            try {
                console(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0);
    }

    private void console(String line) throws IOException {
        String[] words = line.trim().split(" +");
        Player player = words.length > 1 ? getPlayer(words[1]) : null;
        PluginManager plugins = getPluginManager();
        switch (words[0]) {
            case "join":
                player = new Player(words[1], new InetSocketAddress(InetAddress.getByName(words[2]), 25565),
                        new Location(getWorld("world"), 0, 64, 0), permissions(words[1]));
                // The login result is ignored here; on Bukkit a disallowed login keeps the player
                // out.
                plugins.callEvent(new PlayerLoginEvent(player));
                players.put(player.getName(), player);
                plugins.callEvent(new PlayerJoinEvent(player));
                break;
            case "quit":
                // No PlayerQuitEvent is called here, unlike Bukkit, which calls one when a player
                // leaves.
                players.remove(player.getName());
                break;
            case "move":
                player.teleport(new Location(player.getWorld(), number(words[2]), number(words[3]), number(words[4])));
                plugins.callEvent(new PlayerMoveEvent(player));
                break;
            case "world":
                Location at = player.getLocation();
                player.teleport(new Location(getWorld(words[2]), at.getX(), at.getY(), at.getZ()));
                plugins.callEvent(new PlayerChangedWorldEvent(player));
                break;
            case "perm":
                permissions(words[1]).add(words[2]);
                break;
            case "hold":
                ItemStack item = new ItemStack(Material.valueOf(words[2]));
                if (words.length > 3) {
                    ItemMeta meta = item.getItemMeta();
                    meta.setLore(Collections.singletonList(rest(line, 3)));
                    item.setItemMeta(meta);
                }
                player.getInventory().setItemInHand(item);
                break;
            case "rename": // As an anvil does
                ItemStack held = player.getItemInHand();
                ItemMeta named = held.getItemMeta();
                named.setDisplayName(rest(line, 2));
                held.setItemMeta(named);
                break;
            case "gamemode":
                player.setGameMode(GameMode.valueOf(words[2]));
                break;
            case "frame":
                World world = getWorld(words[1]);
                Location spot = new Location(world, number(words[2]), number(words[3]), number(words[4]));
                System.out.println("frame " + world.spawn(spot, ItemFrame.class).getUniqueId());
                break;
            case "click":
                plugins.callEvent(new PlayerInteractEntityEvent(player, entity(words[2])));
                break;
            case "hit":
                boolean cancelled = plugins.callEvent(new EntityDamageByEntityEvent(player, entity(words[2]))).isCancelled();
                System.out.println("hit " + words[2] + " cancelled: " + cancelled);
                break;
            case "as":
                dispatchCommand(player, rest(line, 2));
                break;
            case "stop":
                running = false;
                break;
            default:
                dispatchCommand(getConsoleSender(), line);
        }
    }

    /** A player's permissions, given before or after the player joins. */
    private Set<String> permissions(String name) {
        return permissions.computeIfAbsent(name, n -> ConcurrentHashMap.newKeySet());
    }

    /** The words of the line after the first count of them. */
    private static String rest(String line, int count) {
        return line.trim().split(" +", count + 1)[count];
    }

    private static double number(String word) {
        return Double.parseDouble(word);
    }

    private Entity entity(String id) {
        for (World world : getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().toString().equals(id)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("No entity " + id);
    }

    private void loadFrames() throws IOException {
        if (!framesFile.exists()) {
            return;
        }
        for (String line : Files.readAllLines(framesFile.toPath())) {
            String[] field = line.split(" ");
            World world = getWorld(field[0]);
            ItemFrame frame = new ItemFrame(UUID.fromString(field[1]), new Location(world, number(field[2]), number(field[3]), number(field[4])));
            frame.setCustomName(field[5].equals("null") ? null : field[5]);
            world.getEntities().add(frame);
        }
    }

    private void saveFrames() throws IOException {
        List<String> lines = new ArrayList<>();
        for (World world : getWorlds()) {
            for (Entity frame : world.getEntities()) {
                Location at = frame.getLocation();
                lines.add(world.getName() + " " + frame.getUniqueId() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + " " + frame.getCustomName());
            }
        }
        Files.write(framesFile.toPath(), lines);
    }
}
