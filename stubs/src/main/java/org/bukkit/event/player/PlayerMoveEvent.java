/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerMoveEvent extends PlayerEvent {
    public PlayerMoveEvent(Player player) {
        super(player);
    }
}
