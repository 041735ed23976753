/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit;

public enum Material {
    AIR, MAP
}
