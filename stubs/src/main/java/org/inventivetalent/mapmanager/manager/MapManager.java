/* Stand-in (stubs/) for MapManager: only the members that AdMaps calls. The server holds it as the plug-in MapManager. */
package org.inventivetalent.mapmanager.manager;

import java.awt.image.BufferedImage;

import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class MapManager {
    private int lastMap;

    /** Each image gets a map number of its own. */
    public synchronized MapWrapper wrapImage(BufferedImage image) {
        return new MapWrapper(++lastMap, image);
    }
}
