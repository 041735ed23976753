/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit;

public enum ChatColor {
    YELLOW;

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("\u00a7.", "");
    }
}
