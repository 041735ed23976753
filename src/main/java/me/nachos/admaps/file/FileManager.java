/*
 * Writes one ad map to a file named after its id in the AdMaps data folder, or deletes that file,
 * using the key layout AdMapLoader reads back.
 */
package me.nachos.admaps.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import me.nachos.admaps.AdMapsPlugin;
import me.nachos.admaps.map.AdMap;
import me.nachos.admaps.map.RelativeLocation;

/**
 * Keeps one ad map in a file of its own in the plug-in's data folder.
 */
public class FileManager {
	private AdMap adMap;

	public FileManager(AdMap adMap) {
		this.adMap = adMap;
	}

	private File getFile() {
		// The file name comes from the map's id, so two maps with the same id would share one
		// file.
		return new File(AdMapsPlugin.getPlugin().getDataFolder(), adMap.getID() + AdMapLoader.extension);
	}

	public void save() {
		Properties data = new Properties();
		data.setProperty("id", adMap.getID());
		data.setProperty("xPanes", "" + adMap.getLengthX());
		data.setProperty("yPanes", "" + adMap.getLengthY());
		data.setProperty("publicProtected", "" + adMap.isPublicProtected());
		data.setProperty("items", adMap.getItems());
		for (Map.Entry<RelativeLocation, UUID> pane : adMap.getMapCollection().entrySet()) {
			UUID frame = pane.getValue();
			// Each pane becomes pane.x.y; a 2x1 map gets pane.0.0 and pane.1.0, with "" where no
			// frame is set.
			data.setProperty("pane." + pane.getKey().getX() + "." + pane.getKey().getY(), frame == null ? "" : frame.toString());
		}
		// The folders are created first, so saving works before the data folder exists.
		getFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(getFile())) {
			data.store(out, "AdMaps ad map");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void deleteFile() {
		getFile().delete();
	}
}
