/*
 * Rebuilds ad maps from every .properties file in the AdMaps data folder, reading the keys
 * FileManager writes.
 */
package me.nachos.admaps.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import me.nachos.admaps.AdMapsPlugin;
import me.nachos.admaps.map.AdMap;
import me.nachos.admaps.map.RelativeLocation;

/**
 * Loads the ad maps that FileManager saved; a file that cannot be read is reported and skipped.
 */
public class AdMapLoader {
	static final String extension = ".properties";

	public static void loadLinkMaps() {
		File[] files = AdMapsPlugin.getPlugin().getDataFolder().listFiles();
		// listFiles gives null when the data folder is absent or unreadable, so nothing is loaded
		// then.
		if (files == null)
			return;
		for (File file : files) {
			if (!file.getName().endsWith(extension))
				continue;
			try {
				load(file);
			} catch (AdMapsFileException e) {
				AdMapsPlugin.getPlugin().getLogger().warning(e.getMessage());
			}
		}
	}

	private static void load(File file) throws AdMapsFileException {
		Properties data = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			data.load(in);
			int xPanes = Integer.parseInt(data.getProperty("xPanes"));
			int yPanes = Integer.parseInt(data.getProperty("yPanes"));
			Map<RelativeLocation, UUID> panes = new HashMap<RelativeLocation, UUID>();
			for (int x = 0; x < xPanes; x++) {
				for (int y = 0; y < yPanes; y++) {
					String frame = data.getProperty("pane." + x + "." + y);
					// An empty pane value means a pane with no frame, the form FileManager writes
					// for a null UUID.
					panes.put(new RelativeLocation(x, y), frame.isEmpty() ? null : UUID.fromString(frame));
				}
			}
			new AdMap(data.getProperty("id"), xPanes, yPanes, Boolean.parseBoolean(data.getProperty("publicProtected")),
					data.getProperty("items"), panes);
		} catch (IOException | RuntimeException e) {
			throw new AdMapsFileException("Could not load ad map file " + file.getName() + ": " + e);
		}
	}
}
