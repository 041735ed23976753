/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
