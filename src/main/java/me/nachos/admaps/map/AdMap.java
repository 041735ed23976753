/*
 * Models a rectangular advert of xPanes by yPanes map panes, with each grid cell, keyed by a
 * RelativeLocation, mapped to the UUID of the item frame showing it. Each instance adds itself to
 * a shared static set of loaded maps and is saved through a FileManager as soon as it is built.
 * Sending walks the grid and, for each cell that has a frame, takes the matching MapWrapper from
 * the viewing player's current campaign and shows it in the frame found by that UUID. delete
 * removes the frames, the file and the set entry.
 */
package me.nachos.admaps.map;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.nachos.admaps.AdMapsAPI;
import me.nachos.admaps.AdMapsPlugin;
import me.nachos.admaps.AdMapsUtils;
import me.nachos.admaps.CampaignData;
import me.nachos.admaps.file.FileManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.map.MapView;
import org.inventivetalent.mapmanager.controller.MapController;
import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class AdMap implements Listener {
	private BufferedImage image;
	private String mapID;
	private Integer xPanes;
	private Integer yPanes;
	private Boolean publicProtected;
	private String link;
	private String items;

	/**
	 * A null value marks a cell that has no frame yet.
	 */
	private Map<RelativeLocation, UUID> mapCollection;
	private FileManager fileManager;
	private static Set<AdMap> loadedMaps;

	public AdMap(String mapID, int xPanes, int yPanes, boolean publicProtected, String items) {
		this.mapID = mapID;
		this.xPanes = xPanes;
		this.yPanes = yPanes;
		this.publicProtected = publicProtected;
		this.items = items;
		mapCollection = new HashMap<RelativeLocation, UUID>();
		fileManager = new FileManager(this);
		getLoadedMaps().add(this);
		// Fills the grid before saving; a 3 by 2 advert gives six entries, all null.
		loadAdMaps();
		fileManager.save();
	}

	private void loadAdMaps() {
		for (int i = 0; i < xPanes; i++) {
			for (int j = 0; j < yPanes; j++) {
				mapCollection.put(new RelativeLocation(i, j), null);
			}
		}
	}

	/**
	 * Restores an advert whose cells and frame UUIDs are already known; the given map is kept as
	 * the collection, so loadAdMaps is not called.
	 */
	public AdMap(String mapID, int xPanes, int yPanes, boolean publicProtected, String items, Map<RelativeLocation, UUID> mapCollection) {
		this.mapID = mapID;
		this.xPanes = xPanes;
		this.yPanes = yPanes;
		this.publicProtected = publicProtected;
		this.items = items;
		this.mapCollection = mapCollection;
		fileManager = new FileManager(this);
		getLoadedMaps().add(this);
		fileManager.save();
	}

	public void Save() {
		fileManager.save();
	}

	public boolean isPlaced() {
		// Uses the first entry the map's iteration yields; an empty collection makes next() throw
		// NoSuchElementException.
		return mapCollection.values().iterator().next() != null;
	}

	public void SendAll() {
		for (Player p : Bukkit.getServer().getOnlinePlayers()) {
			CampaignData c = AdMapsPlugin.getCampaigns().getCurrent(p);
			for (RelativeLocation l : mapCollection.keySet()) {
				UUID id = mapCollection.get(l);
				if (id == null)
					continue;
				// Campaign segments are indexed by x, then y, so they must be at least as large as
				// this advert's grid.
				MapWrapper w = c.segments.get(l.getX()).get(l.getY());
				MapController mc = w.getController();
				// The player is added as a viewer and sent the image data before the frame is told
				// to display it.
				mc.addViewer(p);
				mc.sendContent(p);
				mc.showInFrame(p, AdMapsAPI.getFrame(mapCollection.get(l)));
			}
		}
	}

	public void Send(Player p) {
		CampaignData c = AdMapsPlugin.getCampaigns().getCurrent(p);
		for (RelativeLocation l : mapCollection.keySet()) {
			UUID id = mapCollection.get(l);
			if (id == null)
				continue;
			MapWrapper w = c.segments.get(l.getX()).get(l.getY());
			MapController mc = w.getController();
			mc.addViewer(p);
			mc.sendContent(p);
			mc.showInFrame(p, AdMapsAPI.getFrame(mapCollection.get(l)));
		}
	}

	public void Refresh(Player p) {
		CampaignData c = AdMapsPlugin.getCampaigns().getCurrent(p);
		for (RelativeLocation l : mapCollection.keySet()) {
			UUID id = mapCollection.get(l);
			if (id == null)
				continue;
			MapWrapper w = c.segments.get(l.getX()).get(l.getY());
			MapController mc = w.getController();
			// Only re-shows content in frames, without adding the viewer or sending content again
			// as Send does.
			mc.showInFrame(p, AdMapsAPI.getFrame(mapCollection.get(l)));
		}
	}

	private void loadAdMaps(Map<Short, RelativeLocation> mapCollection) {
		for (Short mapID : mapCollection.keySet()) {
			RelativeLocation loc = mapCollection.get(mapID);
			initMap(loc.getX(), loc.getY(), AdMapsUtils.getMapView(mapID));
		}
	}

	private void initMap(int x, int y, MapView mapView) {
	}

	public String getID() {
		return mapID;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getLengthX() {
		return xPanes;
	}

	public int getLengthY() {
		return yPanes;
	}

	public boolean isPublicProtected() {
		return publicProtected;
	}

	public Map<RelativeLocation, UUID> getMapCollection() {
		return mapCollection;
	}

	public void delete() {
		for (UUID id : mapCollection.values()) {
			ItemFrame itf = AdMapsAPI.getFrame(id);
			// Frames the lookup cannot find are skipped, so the file and set entry are still
			// removed.
			if (itf == null)
				continue;
			itf.remove();
		}
		fileManager.deleteFile();
		getLoadedMaps().remove(this);
		try {
			this.finalize();
		} catch (Throwable e) {
		}
	}

	public void save() {
		fileManager.save();
	}

	/**
	 * Created on first call; both constructors add to it and delete removes from it, with
	 * membership based on AdMap's equality.
	 */
	public static Set<AdMap> getLoadedMaps() {
		if (loadedMaps == null)
			loadedMaps = new HashSet<AdMap>();
		return loadedMaps;
	}

	public String getItems() {
		return items;
	}

	public void setItems(String items) {
		this.items = items;
	}
}
