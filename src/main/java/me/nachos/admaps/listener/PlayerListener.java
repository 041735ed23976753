/*
 * Shows campaign images on item-frame map walls and links player activity to a remote ad hub
 * through HubClient, which calls back into this listener with logos, geo results, links and
 * finished videos. On login or world change a delayed task asks for the player's geo location, and
 * the reply caches it and sends every loaded map to that player. Movement events refresh nearby
 * maps and report an impression at most once per cooldown. Right-clicking a marked frame asks for
 * a reward link, and a finished video runs the current campaign's reward commands once per
 * cooldown. The geo cache, the default campaign and the per-player counters live in fields shared
 * by all handlers and callbacks.
 */
package me.nachos.admaps.listener;

import com.bravarix.commandad.CommandAd;
import com.bravarix.commandad.Cooldown;
import com.bravarix.commandad.HubClient;
import com.bravarix.commandad.HubClientInterface;
import com.bravarix.commandad.BravarixAccessor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import me.nachos.admaps.AdMapsAPI;
import me.nachos.admaps.AdMapsPlugin;
import me.nachos.admaps.AdMapsUtils;
import me.nachos.admaps.CampaignData;
import me.nachos.admaps.map.AdMap;

import mkremins.fanciful.FancyMessage;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;
import org.inventivetalent.mapmanager.MapManagerPlugin;
import org.inventivetalent.mapmanager.wrapper.MapWrapper;

public class PlayerListener implements Listener, HubClientInterface {
    /**
     * Names of players whose impression was reported recently; a name is removed by a delayed
     * task, so only one impression is sent per window.
     */
    public ArrayList<String> viewCooldown = new ArrayList<>();
    public ArrayList<String> clickCooldown = new ArrayList<>();
    /**
     * Maps a bare IP string (no leading slash) to the geo value the hub returned for it.
     */
    public HashMap<String, String> geoIP = new HashMap<String, String>();
    /**
     * Maps an IP to the time in milliseconds before which no new geo request is sent for it.
     */
    public HashMap<String, Long> geoIPRequest = new HashMap<String, Long>();
    /**
     * Campaign built from the hub's logo; the interact handler compares against it by identity to
     * decide whether to link directly or ask the hub.
     */
    public CampaignData defaultCampaign;
    /**
     * Per-player count of move events still to ignore before the next distance check.
     */
    public HashMap<UUID, Integer> moveSkips = new HashMap<UUID, Integer>();
    /**
     * Link shown when the default campaign's message is clicked; set only by the three-argument
     * logo callback.
     */
    public String defaultCTR;

    private HubClient hubClient;
    private int ServerID = 0;

    public PlayerListener(){
        // The listener passes itself so the client can deliver replies to the callback methods
        // below.
        hubClient = new HubClient(this);
    }

    /**
     * Returns the cached geo value, or null while a lookup is pending; the result arrives later
     * through GeoIPReceived, which fills the cache and sends the maps.
     */
    public String getGeoIP(Player p, String ip) {
        if (ip == null) ip = p.getAddress().getAddress().toString();
        ip = ip.substring(ip.indexOf("/") + 1);

        String geo = this.geoIP.get(ip);
        if (geo == null) {
            Long t = this.geoIPRequest.get(ip);
            // Throttles lookups per IP: a request at time T blocks further requests until T +
            // 20000 ms, after which a still-missing value triggers a new one.
            if (t == null || t < System.currentTimeMillis()) {
                this.geoIPRequest.put(ip, System.currentTimeMillis() + (20000)); // 20 seconds
                hubClient.GeoIP(p);
            }
        }

        return geo;
    }

    public void getLogo() {
        hubClient.GetLogo();
    }

    /**
     * Builds a default campaign with an empty message, so clicks on its frames send no chat link.
     */
    public void LogoReceived(String url) {
        try {
            CampaignData data = new CampaignData();
            data.message = "";

            URL img = new URL(url);
            // Scales the logo to 768 by 512 so it divides exactly into 128-pixel map tiles, 6
            // across and 4 down.
            data.image = AdMapsUtils.resize(ImageIO.read(img), 768, 512);

            data.segments = new ArrayList<ArrayList<MapWrapper>>();
            // Segments are indexed by column then row; for example column 2, row 1 is the tile
            // whose top-left pixel is (256, 128).
            for (int x = 0; x < 6; x++) {
                ArrayList<MapWrapper> segs = new ArrayList<>();
                for (int y = 0; y < 4; y++) {
                    BufferedImage bimg = data.image.getSubimage(x * 128, y * 128, 128, 128);
                    MapWrapper mw = ((MapManagerPlugin) Bukkit.getPluginManager().getPlugin("MapManager")).getMapManager().wrapImage(bimg);
                    segs.add(mw);
                }
                data.segments.add(segs);
            }
            // Assigned only after all 24 tiles are built, so a failed download or read leaves the
            // previous default campaign in place.
            defaultCampaign = data;

        } catch (MalformedURLException e) {
            System.out.println("MalformedURLException: " + e.toString());
        } catch (IOException e) {
            System.out.println("IOException: " + e.toString());
        }

    }

    /**
     * Same tiling as the one-argument form, but keeps the message and stores the click link for
     * the default campaign.
     */
    public void LogoReceived(String url, String msg, String link) {
        try {
            CampaignData data = new CampaignData();
            data.message = msg;
            this.defaultCTR = link;

            URL img = new URL(url);
            data.image = AdMapsUtils.resize(ImageIO.read(img), 768, 512);

            data.segments = new ArrayList<ArrayList<MapWrapper>>();
            for (int x = 0; x < 6; x++) {
                ArrayList<MapWrapper> segs = new ArrayList<>();
                for (int y = 0; y < 4; y++) {
                    BufferedImage bimg = data.image.getSubimage(x * 128, y * 128, 128, 128);
                    MapWrapper mw = ((MapManagerPlugin) Bukkit.getPluginManager().getPlugin("MapManager")).getMapManager().wrapImage(bimg);
                    segs.add(mw);
                }
                data.segments.add(segs);
            }
            defaultCampaign = data;

        } catch (MalformedURLException e) {
            System.out.println("MalformedURLException: " + e.toString());
        } catch (IOException e) {
            System.out.println("IOException: " + e.toString());
        }

    }

    /**
     * The player id arrives as a UUID string; the reply is dropped if that player is no longer
     * online.
     */
    public void GeoIPReceived(String pid, String geo) {
        Player p = Bukkit.getPlayer(UUID.fromString(pid));
        if (p == null) return;
        String ip = p.getAddress().getAddress().toString();
        ip = ip.substring(ip.indexOf("/") + 1);

        this.geoIP.put(ip, geo);
        this.SendMaps(p);
    }

    /**
     * Pushes each loaded map to the player so the frames show this player's content.
     */
    public void SendMaps(Player p) {
        AdMapsPlugin.getCampaigns().getCurrent(p);
        for (AdMap m : AdMap.getLoadedMaps()) {
            m.Send(p);
        }
    }

    /**
     * Delayed task that sends maps at once when the geo value is already cached; otherwise
     * getGeoIP starts a lookup whose reply sends them.
     */
    class GetGeoIPHelper extends BukkitRunnable {
        Player p;
        String ip;

        GetGeoIPHelper(Player p, String ip) {
            this.p = p;
            this.ip = ip;
        }

        @Override
        public void run() {
            if (PlayerListener.this.getGeoIP(p, ip) != null) {
                PlayerListener.this.SendMaps(p);
            }
        }

    }

    /**
     * Delayed task that refreshes every loaded map for one player.
     */
    class RefreshHelper extends BukkitRunnable {
        Player p;

        RefreshHelper(Player p) {
            this.p = p;
        }

        @Override
        public void run() {
            for (AdMap m : AdMap.getLoadedMaps()) {
                m.Refresh(p);
            }
        }

    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        // The login address string keeps its leading slash, which getGeoIP strips; the task runs
        // 20 ticks later.
        new GetGeoIPHelper(event.getPlayer(), event.getAddress().toString()).runTaskLater(AdMapsPlugin.getPlugin(), 20L);
    }

    @EventHandler
    public void onChangeWorld(PlayerChangedWorldEvent event) {
        // Passes null so getGeoIP reads the address from the player.
        new GetGeoIPHelper(event.getPlayer(), null).runTaskLater(AdMapsPlugin.getPlugin(), 20L);
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        boolean mapnear = false;
        Player p = e.getPlayer();
        UUID pid = p.getUniqueId();

        // Only one event in six is processed per player: after a full check the counter is set to
        // 5, and the next five events just count it down to 0.
        Integer skips = this.moveSkips.get(pid);
        if (skips != null && skips > 0) {
            this.moveSkips.put(pid, skips - 1);
            return;
        }
        this.moveSkips.put(pid, 5);

        World w = p.getWorld();
        Location pl = p.getLocation();
        for (AdMap m : AdMap.getLoadedMaps()) {
            // Each map is located by the first frame in its collection; maps with no frames, an
            // unknown frame or a frame in another world are skipped.
            if (m.getMapCollection().values().size() == 0) continue;
            UUID id = m.getMapCollection().values().iterator().next();
            ItemFrame itf = AdMapsAPI.getFrame(id);
            if (itf == null) continue;
            if (itf.getWorld() != w) continue;

            Location el = itf.getLocation();
            double di = pl.distance(el);
            // Maps within 64 blocks are refreshed; being within 10 blocks of any of them counts as
            // viewing.
            if (di <= 64) {
                if (di <= 10) mapnear = true;
                m.Refresh(p);
            }
        }

        if (mapnear && !viewCooldown.contains(p.getName())) {
            hubClient.SendImpression(p);

            viewCooldown.add(p.getName());
            new BukkitRunnable() {
                public void run() {
                    viewCooldown.remove(p.getName());
                }
            }.runTaskLater(AdMapsPlugin.getPlugin(), 60L * 60L);
        }
    }

    /**
     * Builds a server-internal class name from the fourth dot-separated segment of the running
     * server's package name.
     */
    private static Class<?> getNMSClass(String nmsClassName) throws ClassNotFoundException {
        return Class.forName("net.minecraft.server." + Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3] + "." + nmsClassName);
    }

    /**
     * Turns a JSON chat string into a raw chat packet and sends it through the ad command object,
     * so clickable and hover text is delivered; any failure only prints a stack trace.
     */
    public void sendMessageUniversal(Player p, String message) {
        try {
            Object chatComponent;
            try {
                // Tries the nested serializer class first and falls back to the top-level one when
                // the nested lookup throws.
                chatComponent = getNMSClass("IChatBaseComponent$ChatSerializer").getMethod("a", String.class).invoke(null, message);
            } catch (Exception e) {
                chatComponent = getNMSClass("ChatSerializer").getMethod("a", String.class).invoke(null, message);
            }
            Object packet = getNMSClass("PacketPlayOutChat").getConstructor(getNMSClass("IChatBaseComponent")).newInstance(chatComponent);
            BravarixAccessor.getCommandAd().sendPacket(p, packet);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels damage dealt by a player to an entity named "admap" (any case) that belongs to a
     * loaded map, so players cannot break ad frames.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player)) return;

        Entity e = event.getEntity();
        if (e.getCustomName() == null) return;
        if (!e.getCustomName().equalsIgnoreCase("admap")) return;

        boolean found = false;
        for (AdMap m : AdMap.getLoadedMaps()) {
            if (m.getMapCollection().values().contains(e.getUniqueId())) {
                found = true;
                break;
            }
        }

        if (found) {
            event.setCancelled(true);
        }
    }

    @SuppressWarnings("deprecation")
    @EventHandler
    public void onPlayerInteract(PlayerInteractEntityEvent event) {
        if(!(event.getRightClicked() instanceof ItemFrame)) return;
        // Nothing happens for players without a current campaign.
        if (AdMapsPlugin.getCampaigns().getCurrent(event.getPlayer()) == null) return;

        ItemFrame iFrame = (ItemFrame)event.getRightClicked();
        ItemStack iHand = event.getPlayer().getItemInHand();
        CampaignData c = AdMapsPlugin.getCampaigns().getCurrent(event.getPlayer());

        if(iHand.getType() != Material.MAP) {
            Player p = event.getPlayer();
                if (event.getRightClicked() instanceof ItemFrame) {
                    ItemFrame e = (ItemFrame) event.getRightClicked();
                    // Refreshes the maps one tick later for this player after any non-map click on
                    // a frame.
                    new RefreshHelper(p).runTaskLater(AdMapsPlugin.getPlugin(), 1L);

                    if (e.getCustomName() == null) return;
                    if (!e.getCustomName().equalsIgnoreCase("admap")) return;

                    boolean found = false;
                    for (AdMap m : AdMap.getLoadedMaps()) {
                        if (m.getMapCollection().values().contains(e.getUniqueId())) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        if(Cooldown.playerOnCooldown(p.getUniqueId())) {
                            Long timeRemaining = Cooldown.getCooldownLeft(p.getUniqueId());
                            // Converts remaining milliseconds; for example 125000 ms is 125 s,
                            // shown as 2 minutes and 5 seconds.
                            long minutes = (timeRemaining / 1000) / 60;
                            long seconds = (timeRemaining / 1000) % 60;
                            String cmsg = new FancyMessage("Sorry you must wait at least " + minutes + " minutes and " + seconds + " seconds more time to get a reward.").toJSONString();
                            this.sendMessageUniversal(p, cmsg);
                        }
                        else {
                            if (!c.message.equals("")) {
                                // The default campaign links straight to the stored click link;
                                // any other campaign asks the hub, whose reply arrives in
                                // LinkReceived.
                                if (c == this.defaultCampaign) {
                                    String link = new FancyMessage(c.message).color(ChatColor.YELLOW).link(this.defaultCTR).tooltip(c.message).toJSONString();
                                    this.sendMessageUniversal(p, link);
                                } else {
                                    hubClient.GetLink(p);
                                }
                            }
                        }
                        // Cancelling here also makes the map-placing branch below return early.
                        event.setCancelled(true);
                    }
                }
        }
        if(event.getPlayer().getItemInHand().getType() == Material.MAP && event.getPlayer().getItemInHand().hasItemMeta()
                && iHand.getItemMeta().hasLore()) {
            String lore = iHand.getItemMeta().getLore().get(0);
            // Only items whose first lore line reads "AdMaps ID:" once colours are removed are
            // placed.
            if(!ChatColor.stripColor(lore).startsWith("AdMaps ID:")) return;
            if(iFrame.getItem().getType() != Material.AIR) return;
            if(event.isCancelled()) return;

            event.setCancelled(true);
            // Places a single copy with a blank display name and leaves the held stack's own meta
            // unchanged.
            ItemStack frameItem = iHand.clone();
            frameItem.setAmount(1);
            ItemMeta frameIMeta = frameItem.getItemMeta();
            frameIMeta.setDisplayName("");
            frameItem.setItemMeta(frameIMeta);
            iFrame.setItem(frameItem);

            Player player = event.getPlayer();
            // Creative players keep the item; otherwise the last one is replaced with air or the
            // stack shrinks by one.
            if(player.getGameMode() == GameMode.CREATIVE) return;
            if(iHand.getAmount() == 1) {
                player.getInventory().setItemInHand(new ItemStack(Material.AIR));
            } else {
                iHand.setAmount(iHand.getAmount() - 1);
            }
        }

    }

    /**
     * Hub callback keyed by exact player name; the work runs through callSyncMethod on the main
     * server thread, where commands and messages are handled.
     */
    public void VideoComplete(String pid) {
        Bukkit.getServer().getScheduler().callSyncMethod(AdMapsPlugin.getPlugin(), new Callable<Boolean>() {
            @Override
            public Boolean call()
            {
                Player p = Bukkit.getPlayerExact(pid);
                if (p == null) return true;
                if(!Cooldown.playerOnCooldown(p.getUniqueId())) {
                    CampaignData c = AdMapsPlugin.getCampaigns().getCurrent(p);
                    // Each reward command has "<player>" replaced by the name and runs as the
                    // console; a campaign with no rewards still starts the cooldown.
                    if (c != null && c.rewards.size() != 0) {
                        for (String reward : c.rewards) {
                            reward = reward.replaceAll("<player>", p.getName());
                            Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), reward);
                        }
                    }

                    Cooldown.addPlayer(p.getUniqueId());
                    CommandAd cad = BravarixAccessor.getCommandAd();
                    p.sendMessage(cad.thanksMessage.replaceAll("<player>", p.getDisplayName()));
                    p.sendMessage(cad.cooldownMessage.replaceAll("<cooldown>", cad.cooldownMins + ""));
                }
                else {
                    Long timeRemaining = Cooldown.getCooldownLeft(p.getUniqueId());
                    long minutes = (timeRemaining / 1000) / 60;
                    long seconds = (timeRemaining / 1000) % 60;
                    String cmsg = new FancyMessage("Sorry you must wait at least " + minutes + " minutes and " + seconds + " seconds more time to get a reward.").toJSONString();
                    PlayerListener.this.sendMessageUniversal(p, cmsg);
                }
                return true;
            }
        });
    }

    public void VideoError(String message) {
    }

    public void BannerComplete(String message) {
    }

    public void BannerError(String message) {
    }

    /**
     * Sends the campaign message as a yellow clickable link, with "&source=admaps" appended to the
     * hub's URL.
     */
    public void LinkReceived(String pid, String url, String text) {
        Player p = Bukkit.getPlayerExact(pid);
        if (p == null) return;
        CampaignData c = AdMapsPlugin.getCampaigns().getCurrent(p);

        String link = new FancyMessage(c.message).color(ChatColor.YELLOW).link(url + "&source=admaps").tooltip("Click to Watch Video").toJSONString();
        this.sendMessageUniversal(p, link);
    }

    /**
     * Stores the id assigned by the hub, then requests the logo that builds the default campaign.
     */
    public void OnServerId(Integer id) {
        this.ServerID = id;
        this.getLogo();
    }

    /**
     * Passes through the member id held by the ad command object.
     */
    public int GetMemberID() {
        return BravarixAccessor.getCommandAd().GetMemberID();
    }
}
