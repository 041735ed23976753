/*
 * Handles /admaps by trying its branches in order; the "no such map" branch comes before place and
 * delete, so those never receive a null map. create checks the id and size, place spawns one item
 * frame per pane and records each frame's UUID in the map's pane collection before saving, and
 * delete leaves removal to the map itself. Any other argument count or sub-command gets the usage
 * text.
 */
package me.nachos.admaps.command;

import me.nachos.admaps.map.AdMap;
import me.nachos.admaps.map.RelativeLocation;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;

/**
 * /admaps create, place, list and delete.
 */
public class AdMapsCommand implements CommandExecutor {
	private static final String usage = "Usage: /admaps create <id> <width 1-6> <height 1-4> | place <id> | list | delete <id>";

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		String sub = args.length > 0 ? args[0].toLowerCase() : "";
		AdMap map = args.length > 1 ? getMap(args[1]) : null;
		// "list" with extra arguments falls through to the usage text.
		if (sub.equals("list") && args.length == 1) {
			if (AdMap.getLoadedMaps().isEmpty())
				sender.sendMessage("There are no ad maps.");
			for (AdMap m : AdMap.getLoadedMaps())
				sender.sendMessage(m.getID() + ": " + m.getLengthX() + "x" + m.getLengthY() + (m.isPlaced() ? ", placed" : ", not placed"));
		} else if (sub.equals("create") && args.length == 4) {
			create(sender, args[1], args[2], args[3]);
		} else if ((sub.equals("place") || sub.equals("delete")) && args.length == 2 && map == null) {
			sender.sendMessage("There is no ad map " + args[1] + ".");
		} else if (sub.equals("place") && args.length == 2) {
			place(sender, map);
		} else if (sub.equals("delete") && args.length == 2) {
			map.delete();
			sender.sendMessage("Ad map " + map.getID() + " deleted.");
		} else {
			sender.sendMessage(usage);
		}
		return true;
	}

	/**
	 * Linear search by exact, case-sensitive id over the loaded maps.
	 */
	private AdMap getMap(String id) {
		for (AdMap m : AdMap.getLoadedMaps()) {
			if (m.getID().equals(id))
				return m;
		}
		return null;
	}

	private void create(CommandSender sender, String id, String width, String height) {
		int x, y;
		try {
			x = Integer.parseInt(width);
			y = Integer.parseInt(height);
		} catch (NumberFormatException e) {
			sender.sendMessage("Width and height must be whole numbers.");
			return;
		}
		if (getMap(id) != null) {
			sender.sendMessage("Ad map " + id + " already exists.");
		} else if (x < 1 || x > 6 || y < 1 || y > 4) {
			sender.sendMessage("An ad map is 1 to 6 panes wide and 1 to 4 panes high.");
		} else {
			new AdMap(id, x, y, true, "");
			sender.sendMessage("Ad map " + id + " created, " + x + "x" + y + ".");
		}
	}

	private void place(CommandSender sender, AdMap map) {
		if (!(sender instanceof Player)) {
			sender.sendMessage("Only a player can place an ad map.");
			return;
		}
		if (map.isPlaced()) {
			sender.sendMessage("Ad map " + map.getID() + " is already placed.");
			return;
		}
		Location at = ((Player) sender).getLocation();
		for (int x = 0; x < map.getLengthX(); x++) {
			for (int y = 0; y < map.getLengthY(); y++) {
				// Panes run in +X from the player's block and downward in Y, all at the player's
				// Z; a 2x2 map at block (10, 64, 5) puts frames at (10,64,5), (10,63,5), (11,64,5)
				// and (11,63,5).
				Location pane = new Location(at.getWorld(), at.getBlockX() + x, at.getBlockY() - y, at.getBlockZ());
				ItemFrame frame = at.getWorld().spawn(pane, ItemFrame.class);
				frame.setCustomName("admap");
				// The (x, y) key used here is what FileManager later writes as pane.x.y.
				map.getMapCollection().put(new RelativeLocation(x, y), frame.getUniqueId());
			}
		}
		map.save();
		sender.sendMessage("Ad map " + map.getID() + " placed.");
	}
}
