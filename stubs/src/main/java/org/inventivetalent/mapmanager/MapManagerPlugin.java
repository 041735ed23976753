/* Stand-in (stubs/) for MapManager: only the members that AdMaps calls. The server holds it as the plug-in MapManager. */
package org.inventivetalent.mapmanager;

import org.bukkit.plugin.java.JavaPlugin;
import org.inventivetalent.mapmanager.manager.MapManager;

public class MapManagerPlugin extends JavaPlugin {
    private final MapManager mapManager = new MapManager();

    public MapManager getMapManager() {
        return mapManager;
    }
}
