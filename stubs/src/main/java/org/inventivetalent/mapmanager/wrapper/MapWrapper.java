/* Stand-in (stubs/) for MapManager: only the members that AdMaps calls. The server holds it as the plug-in MapManager. */
package org.inventivetalent.mapmanager.wrapper;

import java.awt.image.BufferedImage;

import org.inventivetalent.mapmanager.controller.MapController;

public class MapWrapper {
    private final MapController controller;

    public MapWrapper(int map, BufferedImage image) {
        controller = new MapController(map, image);
    }

    public MapController getController() {
        return controller;
    }
}
