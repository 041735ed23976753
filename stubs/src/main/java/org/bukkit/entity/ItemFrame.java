/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {
    private ItemStack item = new ItemStack(Material.AIR);

    public ItemFrame(UUID id, Location location) {
        super(id, location);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
        System.out.println("[frame " + getUniqueId() + "] " + item);
    }
}
