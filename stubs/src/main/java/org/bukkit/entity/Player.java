/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.EntityPlayer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public class Player extends Entity implements CommandSender {
    private final String name;
    private final InetSocketAddress address;
    private final Set<String> permissions;
    private final PlayerInventory inventory = new PlayerInventory();
    private final EntityPlayer handle;
    private GameMode gameMode = GameMode.SURVIVAL;

    /** An offline-mode player: the UUID follows from the name. */
    public Player(String name, InetSocketAddress address, Location location, Set<String> permissions) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
        this.name = name;
        this.address = address;
        this.permissions = permissions;
        this.handle = new EntityPlayer(name);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[to " + name + "] " + message);
    }

    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    /** Permissions are given from the console, so an attachment adds none. */
    public void addAttachment(Plugin plugin) {
    }

    public ItemStack getItemInHand() {
        return inventory.getItemInHand();
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        gameMode = mode;
    }

    /** The Minecraft player behind this one, as CraftPlayer has it. */
    public EntityPlayer getHandle() {
        return handle;
    }
}
