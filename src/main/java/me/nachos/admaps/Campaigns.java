/*
 * Downloads the campaign list as JSON on an hourly background timer, cuts each campaign image into
 * map tiles, and swaps the new list in whole. getCurrent picks a campaign for each player by time
 * window and GeoIP code, caching the choice by UUID. refreshMaps clears that cache and resends all
 * loaded AdMaps, every minute and after each download. A third timer calls the player listener's
 * getLogo every five minutes.
 */
package me.nachos.admaps;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import me.nachos.admaps.map.AdMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.inventivetalent.mapmanager.MapManagerPlugin;
import org.inventivetalent.mapmanager.manager.MapManager;
import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class Campaigns {

	private ArrayList<CampaignData>	campaigns = new ArrayList<CampaignData>();
	/**
	 * Player UUID to chosen campaign; created lazily and replaced on every refresh.
	 */
	private HashMap<UUID,CampaignData> current;
	/**
	 * Keyed by image URL, so a campaign whose image is unchanged reuses its tiles across hourly
	 * reloads without downloading again.
	 */
	private HashMap<String,ArrayList<ArrayList<MapWrapper>>> cache = new HashMap<String,ArrayList<ArrayList<MapWrapper>>>();

	/**
	 * Periods are in ticks at 20 per second: 60*60*20 = 72000 (one hour), 20*60*5 = 6000 (five
	 * minutes), 60*20 = 1200 (one minute); each timer first runs after 1 tick.
	 */
	public Campaigns()
	{
		// The download and image reads run off the main thread; the maps are refreshed back on it
		Bukkit.getServer().getScheduler().runTaskTimerAsynchronously(AdMapsPlugin.getPlugin(), new Runnable() {
			@Override
			public void run() {
				loadCampaign();
			}
		}, 1l, 60*60*20);
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(AdMapsPlugin.getPlugin(), new Runnable() {
			@Override
			public void run() {
				AdMapsPlugin.getPlayers().getLogo();
			}
		}, 1l, 20*60*5);
		Bukkit.getServer().getScheduler().scheduleSyncRepeatingTask(AdMapsPlugin.getPlugin(), new Runnable() {
			@Override
			public void run() {
				refreshMaps();				
			}
		}, 1l, 60*20);
	}
	
	public CampaignData getCurrent(Player p) {
		if(this.current==null)
			this.current = new HashMap<UUID,CampaignData>();
		String geo = AdMapsPlugin.getPlayers().getGeoIP(p,null);
		// Players without a GeoIP code get the default campaign, and nothing is cached for them.
		if(geo==null)
			return AdMapsPlugin.getPlayers().defaultCampaign;
		
		if(this.current.get(p.getUniqueId())==null)
		{
			Date now = new Date();
			for(CampaignData c : this.campaigns)
			{
				// Date.compareTo returns 1 only when end is later than now, so the window is start
				// <= now < end. The first match in list order wins, e.g. geos ["US","DE"] matches
				// geo "DE".
				if(c.start.compareTo(now)<=0 && c.end.compareTo(now)==1  && c.geos.contains(geo))
				{
			    this.current.put(p.getUniqueId(),c);
			    return c;  
				}
			}
		}
		// If nothing matched, nothing was cached, so the scan repeats on the next call.
		CampaignData c = this.current.get(p.getUniqueId());
		if(c==null)
			c = AdMapsPlugin.getPlayers().defaultCampaign;
		return c;
	}
	
	public void refreshMaps() {
		this.current = new HashMap<UUID,CampaignData>();
		for(AdMap m : AdMap.getLoadedMaps())
		{
			m.SendAll();
		}
  }
							
	public void loadCampaign() {
		InputStream is=null;
		try {
	    is = new URL("http://campaign-host.example/admaps/campaigns.json").openStream();
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
	    StringBuilder sb = new StringBuilder();
	    int cp;
	    while ((cp = rd.read()) != -1) {
	      sb.append((char) cp);
	    }
	    JSONObject json = new JSONObject(sb.toString());
	    Boolean success = json.getBoolean("success");
	    // When success is false, the previous campaign list stays in use.
	    if(success)
	    {
	    	ArrayList<CampaignData> loaded = new ArrayList<CampaignData>();
	    	MapManager mapManager = ((MapManagerPlugin) Bukkit.getPluginManager().getPlugin("MapManager")).getMapManager();	    	
	    	JSONArray c = json.getJSONArray("data");
	  		System.out.println("Downloaded "+c.length()+" campaigns");
	  		for (int i=0; i<c.length(); i++)
	  		{
	  			JSONObject campaign = c.getJSONObject(i);
	  			CampaignData data = new CampaignData();
	  			data.message = campaign.getString("message");
	  			data.start = DatatypeConverter.parseDateTime(campaign.getString("start")).getTime();
	  			data.end = DatatypeConverter.parseDateTime(campaign.getString("end")).getTime();
	  			// Split on bare commas with no trimming, so "US, DE" yields "US" and " DE".
	  			data.geos = Arrays.asList(campaign.getString("geos").split(","));
	  			data.rewards = new ArrayList<String>();
	  			JSONArray rewards = campaign.getJSONArray("rewards");
	  			if(rewards != null)
		  		{
		  			for(int rr=0;rr<rewards.length();rr++)
		  				data.rewards.add(rewards.getString(rr));
		  		}
	  			data.segments = cache.get(campaign.getString("image"));
	  			if(data.segments==null)
	  			{
			  		URL img = new URL(campaign.getString("image"));
			      // Resized to exactly 768x512 so the 6x4 grid of 128-pixel tiles below covers it
			      // fully.
			      data.image = AdMapsUtils.resize(ImageIO.read(img), 768, 512);
			      // Split the 768x512 image into a 6x4 grid of 128x128 map tiles
			      data.segments = new ArrayList<ArrayList<MapWrapper>>();
			      for(int x=0;x<6;x++)
			      {
			      	ArrayList<MapWrapper> segs = new ArrayList<MapWrapper>();
			      	for(int y=0;y<4;y++)
			      	{
			      	  // Tile (x, y) is at pixel (x*128, y*128); x=2, y=1 takes the square at (256,
			      	  // 128). It is stored as segments.get(x).get(y).
			      	  BufferedImage bimg = data.image.getSubimage(x*128, y*128, 128, 128);
			      	  MapWrapper mw = mapManager.wrapImage(bimg);
				      segs.add(mw);
			      	}
			      	data.segments.add(segs);
			      }
	      	  cache.put(campaign.getString("image"), data.segments);
	  			}
		      
		      loaded.add(data);
	  		}
	    	// Assigned only after every campaign parsed; any exception above skips this and keeps
	    	// the old list.
	    	campaigns = loaded;
	    	
	    	// The timer runs this method off the main thread, so the map refresh is handed back to
	    	// the server thread.
	    	Bukkit.getServer().getScheduler().runTask(AdMapsPlugin.getPlugin(), new Runnable() {
	    		@Override
	    		public void run() {
	    			refreshMaps();
	    		}
	    	});
	    }
	  }
	  catch (JSONException e) {
		  System.out.println("JSONException: "+e);
	  } 
	  catch (IllegalArgumentException e) {
		  System.out.println("IllegalArgumentException: "+e);
	  }
	  catch (MalformedURLException e) {
			System.out.println("MalformedURLException: "+e);
		}
		catch (IOException e)
		{
			System.out.println("IOException: "+e);
		}finally {
		  // Closes the URL stream on every path, including failures.
		  try {if (is != null){is.close();}} catch (IOException e){}    
	  }
  }
	

}
