/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTaskLater(Plugin plugin, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, this, delay);
    }
}
