/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID id;
    private Location location;
    private String customName;

    public Entity(UUID id, Location location) {
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Teleport here just sets the location and returns nothing, while Bukkit's returns whether it
     * succeeded.
     */
    public void teleport(Location to) {
        location = to;
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String name) {
        customName = name;
    }

    public void remove() {
        getWorld().getEntities().remove(this);
    }
}
