/* Stand-in (stubs/) for the Bukkit API: only the members that the plug-ins call. */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
