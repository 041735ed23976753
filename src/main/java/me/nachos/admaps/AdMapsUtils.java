/*
 * Scales images onto a new ARGB canvas of the requested size and looks up Bukkit map views by id.
 */
package me.nachos.admaps;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.bukkit.Bukkit;
import org.bukkit.map.MapView;

public class AdMapsUtils {

	public static BufferedImage resize(BufferedImage image, int width, int height) {
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = resized.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return resized;
	}

	/**
	 * Bukkit.getMap by numeric id is deprecated; the annotation only hides that warning.
	 */
	@SuppressWarnings("deprecation")
	public static MapView getMapView(Short id) {
		return Bukkit.getMap(id);
	}
}
