/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

public class World {
    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    /** Item frames are the only entities that the plug-ins spawn. */
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        T entity = type.cast(new ItemFrame(UUID.randomUUID(), location));
        entities.add(entity);
        return entity;
    }
}
