/* Stand-in (stubs/) for MapManager: only the members that AdMaps calls. The server holds it as the plug-in MapManager. */
package org.inventivetalent.mapmanager.controller;

import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;

/** What a player's client would be sent is printed: the map's colour (its first pixel) and the frame that shows it. */
public class MapController {
    private final int map;
    private final BufferedImage image;
    private final Set<Player> viewers = ConcurrentHashMap.newKeySet();

    public MapController(int map, BufferedImage image) {
        this.map = map;
        this.image = image;
    }

    public void addViewer(Player player) {
        viewers.add(player);
    }

    public void sendContent(Player player) {
        if (viewers.contains(player)) {
            System.out.printf("[map to %s] map #%d content #%06x%n", player.getName(), map, image.getRGB(0, 0) & 0xffffff);
        }
    }

    public void showInFrame(Player player, ItemFrame frame) {
        System.out.println("[map to " + player.getName() + "] frame " + frame.getUniqueId() + " shows map #" + map);
    }
}
