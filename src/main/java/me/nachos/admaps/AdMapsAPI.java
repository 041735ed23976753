package me.nachos.admaps;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;

public class AdMapsAPI {

	/**
	 * The item frame with this UUID in any loaded world, else null.
	 */
	public static ItemFrame getFrame(UUID id) {
		for (World world : Bukkit.getWorlds()) {
			for (Entity entity : world.getEntities()) {
				if (entity instanceof ItemFrame && entity.getUniqueId().equals(id))
					return (ItemFrame) entity;
			}
		}
		return null;
	}
}
