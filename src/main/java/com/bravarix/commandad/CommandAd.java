/*
 * Runs an ad-reward plugin for a Bukkit server. On enable it makes sure a set of library jars is
 * in the data folder and adds them to the system class path, reads the config, registers itself
 * for join events and creates the hub client and command handler. Player joins and a repeating
 * reminder task ask the hub client for an ad link. Hub callbacks are moved onto the main server
 * thread, where links are sent as clickable chat packets through NMS reflection, and finished or
 * failed ads lead to giveReward. giveReward checks the world and the cooldown, then runs reward
 * commands from the console according to the reward mode.
 */
package com.bravarix.commandad;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.json.JSONObject;

public class CommandAd extends JavaPlugin implements Listener, HubClientInterface, CommandHandlerInterface{
    public static final String COLOUR_GREEN = "\033[32m";
    public static final String COLOUR_YELLOW = "\033[33m";
    public static final String COLOUR_RED = "\033[31m";
    public static final String COLOUR_RESET = "\033[0m";
    /**
     * Template for the fallback link; formatURL fills in the <memberid>, <player> and <serverid>
     * placeholders before it is sent.
     */
    public static final String url = "http://ads.example/motd/?user=<memberid>&gm=minecraft&clt_user=<player>&srv_id=<serverid>";
    
    /**
     * Chooses how giveReward picks from the rewards list; it is set from config by getMode and at
     * runtime by setMode.
     */
    private enum Mode {ALL, SEQUENTIAL, WEIGHTED, RANDOM}
    
    /**
     * One entry of a command list from the config. probability is a relative weight that
     * parseCommandList keeps at 1 or more.
     */
    private class CommandTriplet{
        String command;
        String description;
        int probability;
        
        public CommandTriplet(String command, String description, int probability) {
           this.command = command;
           this.description = description;
           this.probability = probability;
        }
        
        public String getCommand() {return command;}
        public String getDescription() {return description;}
        public int getProbability() {return probability;}
        
        @Override
        public String toString() {return "Command:\n\t" + command + "\n\t" + description + "\n\tProbability: " + probability + "\n\t";}
    }
    
    /**
     * -1 means no reminder task is known; scheduleReminder and loadConfig use it to cancel the old
     * task before starting a new one.
     */
    private int reminderTaskID = -1;
    private Random rng = new Random();
    private ArrayList<CommandTriplet> rewards = new ArrayList<CommandTriplet>();
    private ArrayList<CommandTriplet> joinCommands = new ArrayList<CommandTriplet>();
    private ArrayList<String> excludedWorlds = new ArrayList<String>();
    /**
     * Sum of all reward weights, recomputed on every loadConfig. It is zero only when rewards is
     * empty, and giveReward returns before any weighted draw in that case.
     */
    private long aggregateProbability = 0;
    /**
     * Per-player index into rewards for SEQUENTIAL mode; the first reward a player gets uses 0,
     * and each later one adds 1.
     */
    private static HashMap<Player, Integer> currentRewardID = new HashMap<Player, Integer>();
    private HubClient hubClient;
    private CommandHandler commandHandler;
    private Mode rewardMode = Mode.ALL;
    private int serverID;
    private int memberID;
    public int cooldownMins = 5;
    private int reminderMins = 1;
    private String linkMessage = "Click here to watch an ad!";
    public String thanksMessage = "Thank you for watching the ad!";
    public String cooldownMessage = "You are now on a cooldown of <cooldown> minutes.";
    private String reminderMessage = "Don't forget to watch an ad!";
    private final String excludedWorldMessage = "The world you are in does not allow rewards. Speak to the server owner for more information!";
    private final String adImmunityPermission = "cad.immunity";
    private static String videoErrorMessage = "Unfortunately no video was available. Try again later!";
    private static final String defaultVideoErrorMessage = "Unfortunately no video was available. Try again later!";
    
    private boolean broadcastRewards = false;
    private boolean reapplyJoinCommands = false;
    private boolean rewardPlayerOnError = false;
    private boolean rewardPlayerOnBanner = false;
    private boolean rewardPlayerOnBannerError = false;
    private String welcomeMessage = "Welcome to the server!";
    /**
     * Fallback values that loadConfig uses when a key is missing or, for some messages, blank.
     */
    private final String defaultWelcomeMessage = "";
    private final String defaultCooldownMessage = "You can receive a new reward in <cooldown> minutes.";
    private final String defaultThanksMessage = "";
    private final String defaultLinkMessage = "Click here!";
    private final String defaultReminderMessage = "";
    private final int defaultReminderMins = 2;
    private final int defaultCooldownMins = 0;
    private final Mode defaultMode = Mode.ALL;

    /**
     * Returns the fourth segment of the server implementation's package name, for example "vX"
     * from "org.bukkit.craftbukkit.vX". Dots are swapped for commas first because split takes a
     * regex, and a bare "." would match every character.
     */
    private static String getVersion() {
        final String packageName = Bukkit.getServer().getClass().getPackage().getName();

        return packageName.replace(".", ",").split(",")[3];
    }
    
    @Override
    public void onEnable() {
        // The data folder has to be set before readCooldowns so that saved cooldowns are read from
        // the plugin's own folder.
        Cooldown.setDataFolder(getDataFolder().toString());
        Cooldown.readCooldowns();
        
        // The first value after seeding is drawn and thrown away, so later draws start one step
        // into the sequence.
        rng.setSeed(System.currentTimeMillis());
        rng.nextInt();
        
        if (!(new File(getDataFolder(), "config.yml")).exists()){
            this.saveDefaultConfig();
        }
        
        try{
            // Every jar is expected in the data folder; any jar that is absent is first copied out
            // of the plugin jar.
            File[] libs = new File[]{
               new File(getDataFolder(), "okhttp-ws-2.5.0.jar"),
               new File(getDataFolder(), "okhttp-2.5.0.jar"),
               new File(getDataFolder(), "okio-1.6.0.jar"),
               new File(getDataFolder(), "engine.io-client-0.6.2.jar"),
               new File(getDataFolder(), "socket.io-client-0.6.2.jar"),
               new File(getDataFolder(), "json-20090211.jar"),
               new File(getDataFolder(), "Java-WebSocket-1.3.0.jar")
           };

           for (File lib : libs) {
               if (!lib.exists()) {
                   JarUtils.extractFromJar(lib.getName(), lib.getAbsolutePath());
               }
           }

           // The second pass finds out what extraction could not supply. i is the 1-based
           // position, so a missing last jar disables the plugin at once. A missing earlier jar is
           // logged and skipped while the others are still added, and the missing flag then
           // disables the plugin after the loop. For example, with seven jars and only the second
           // one missing, jars 1 and 3 to 7 are added before the plugin is disabled.
           int i = 0;
           boolean missing = false;
           for (File lib : libs) {
               i++;

               if (!lib.exists()) {
                   getLogger().log(Level.WARNING, "Failed to enable CommandAd. Could not find library: \033[37m"  + lib);
                   getLogger().log(Level.WARNING, "Please make sure that you downloaded and installed all dependencies.");
                   missing = true;
                   if( i == libs.length) {
                       getServer().getPluginManager().disablePlugin(this);
                       return;
                   }

                   continue;
               }
               addClassPath(JarUtils.getJarUrl(lib));
           }
           if (missing) {
               getServer().getPluginManager().disablePlugin(this);
               return;
           }
        }catch(Exception e){
            // Any failure in extraction, URL building or addClassPath also disables the plugin and
            // stops enabling.
            System.out.println("Error: one or more libraries could not be loaded.");
            e.printStackTrace();
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        loadConfig();
        // loadConfig disables the plugin when the member ID is invalid, so listeners and clients
        // are not set up in that case.
        if (!isEnabled()) return;
        
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(this, this);
        // The reminder task started inside loadConfig runs on the main thread on a later tick, so
        // hubClient is assigned before that task first asks for a link.
        hubClient = new HubClient(this);
        commandHandler = new CommandHandler(this);
        
        BravarixAccessor.initialise(this);
    }
    
    /**
     * Starts a repeating main-thread task whose period is reminderMins × 60 seconds × 20 ticks, so
     * 2 minutes gives 2400 ticks, with the first run on the next tick. When reminderMins is 0 it
     * cancels the stored task instead. It returns the new task ID, or -1 when nothing is
     * scheduled.
     */
    public int scheduleReminder() {
        if (reminderMins > 0) {
            BukkitScheduler scheduler = Bukkit.getServer().getScheduler();
            
            reminderTaskID = scheduler.scheduleSyncRepeatingTask(this, new Runnable() {
                @Override
                public void run() {
                    // The task checks reminderMins again on each run and cancels itself once
                    // reminders have been set to 0.
                    if (reminderMins <= 0) {
                        if (reminderTaskID != -1) {
                            Bukkit.getScheduler().cancelTask(reminderTaskID);
                        }
                        return;
                    }
                    for (Player player : Bukkit.getServer().getOnlinePlayers()) {
                        // A reminder is skipped for a player who is on cooldown, is in an excluded
                        // world or has the immunity permission. Every other player gets a new link
                        // request, and join commands are run again when reapplyJoinCommands is
                        // set.
                        if (Cooldown.playerOnCooldown(player.getName())) {
                            // On cooldown: no reminder
                        } else if (excludedWorlds.contains(player.getWorld().getName())) {
                            // Excluded world: no reminder
                        } else if (player.hasPermission(adImmunityPermission)) {
                            // Immune to ads: no reminder
                        } else {
                            hubClient.GetLink(player);
                            
                            if (reapplyJoinCommands) {
                                dispatchCommandAll(player, joinCommands);
                            }
                        }
                    }
                }
            }, 0, reminderMins * 60 * 20);
        }
        else {
            Bukkit.getScheduler().cancelTask(reminderTaskID);
            reminderTaskID = -1;
        }
        return reminderTaskID;
    }
    
    @Override
    public void onDisable(){
        if (hubClient != null) hubClient.Close();
        Cooldown.saveCooldowns();
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The welcome message goes to every joining player. After that, only players who are not
        // on cooldown and not immune get a link request and the join commands; the excluded-world
        // list is not checked here.
        player.sendMessage(welcomeMessage);
        // Adds a permission attachment owned by this plugin that has no permissions set on it.
        player.addAttachment(this);
        
        if (Cooldown.playerOnCooldown(player.getName()) ||
                player.hasPermission(adImmunityPermission)){
            // Do nothing
        }
        else{
            hubClient.GetLink(player);
            dispatchCommandAll(player, joinCommands);
        }
    }
    
    @Override
    public void LinkReceived(final String player_id, final String url, final String message) {
        // Run this on the main thread
        Bukkit.getServer().getScheduler().callSyncMethod(this, new Callable<Boolean> () {
            @Override
            public Boolean call() {
                sendLink(player_id, url, message);
                return true;
            }
        });
    }
    
    /**
     * Does nothing if the player has gone offline. A non-blank hub message is colour-formatted and
     * sent with the hub's URL. A blank one falls back to the reminder text with the built-in url,
     * which is only sent while the hub socket is connected.
     */
    private void sendLink(String player_id, String url, String message) {
        Player player = this.getServer().getPlayerExact(player_id);
        if (player == null) return;
        if (!message.trim().equals("")) {
            sendSponsoredMessage(player, formatString(message), formatURL(player, url));
        } else {
            sendLinkMessage(player, reminderMessage);
        }
    }
    
    @Override
    public void VideoError(final String player_id) {
        Bukkit.getServer().getScheduler().callSyncMethod(this, new Callable<Boolean> () {
            @Override
            public Boolean call() {
                // When rewardPlayerOnError is set, a missing video still goes through the normal
                // reward checks; otherwise the player only gets the error text.
                if (rewardPlayerOnError) {
                    giveReward(player_id);
                } else {            
                    Player player = Bukkit.getPlayerExact(player_id);        
                    if (player != null) player.sendMessage(videoErrorMessage);
                }
                return true;
            }
        });
    }
    
    @Override
    public void VideoComplete(final String player_id) {
        Bukkit.getServer().getScheduler().callSyncMethod(this, new Callable<Boolean> () {
            @Override
            public Boolean call() {
                giveReward(player_id);
                return true;
            }
        });
    }
    
    @Override
    public void BannerComplete(final String player_id) {
        Bukkit.getServer().getScheduler().callSyncMethod(this, new Callable<Boolean> () {
            @Override
            public Boolean call() {
                // Banner results give a reward only when the matching config flag is enabled;
                // otherwise they are ignored without any message.
                if (rewardPlayerOnBanner) giveReward(player_id);
                return true;
            }
        });
    }
    
    @Override
    public void BannerError(final String player_id) {
        Bukkit.getServer().getScheduler().callSyncMethod(this, new Callable<Boolean> () {
            @Override
            public Boolean call() {
                if (rewardPlayerOnBannerError) giveReward(player_id);
                return true;
            }
        });
    }
    
    /**
     * Checks run in this order: excluded world, then cooldown, then reward. When the rewards list
     * is empty, the player still gets the thanks text but no cooldown is started. The cooldown is
     * recorded before the commands run, and rewards is known to be non-empty for each dispatch
     * mode below.
     */
    private void giveReward(String player_id) {
        Player player = this.getServer().getPlayerExact(player_id);
        if (player == null) return;
        if (excludedWorlds.contains(player.getWorld().getName())) {
            player.sendMessage(excludedWorldMessage);
        } else if (Cooldown.playerOnCooldown(player.getName())) {
            player.sendMessage(Cooldown.getCooldownMessage(player_id));
        } else {
            player.sendMessage(thanksMessage.replaceAll("<player>", player.getDisplayName()));
            
            if (rewards.isEmpty()) {
                return;
            }
            player.sendMessage(cooldownMessage.replaceAll("<cooldown>", "" + cooldownMins));            
            
            Cooldown.addPlayer(player.getName(), cooldownMins);
            switch(rewardMode) {
                case ALL:
                    dispatchCommandAll(player, rewards);
                    break;
                case RANDOM:
                    dispatchCommandRandom(player, rewards);
                    break;
                case WEIGHTED:
                    dispatchCommandWeighted(player, rewards);
                    break;
                case SEQUENTIAL:
                    dispatchCommandSequential(player, rewards);
                    break;
                default:
                    dispatchCommandRandom(player, rewards);
                    break;                    
            }
        }
    }
    
    @Override
    public void OnServerId(Integer newServerID) {
        this.serverID = newServerID;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        return commandHandler.runCommand(sender, cmd, label, args);
    }

    /**
     * Loads a class from the server's version-specific package,
     * net.minecraft.server.<version>.<name>.
     */
    private static Class<?> getNMSClass(String nmsClassName) throws ClassNotFoundException {
        return Class.forName("net.minecraft.server." + getVersion() + "." + nmsClassName);
    }
    
    /**
     * Builds two JSON chat components: a text line (the message, or the reminder text when the
     * message is blank) and a link line showing linkMessage that opens the formatted URL when
     * clicked. JSONObject.quote escapes both strings. Each component is wrapped in its own chat
     * packet and sent to the player. Any reflection failure is printed, and nothing is sent in
     * that case.
     */
    public void sendLinkAgnostic(Player p, String message, String url) {
        try {
            String linkJSON = "{\"text\":" + JSONObject.quote(linkMessage) + ",\"clickEvent\": {\"action\":\"open_url\",\"value\":" + JSONObject.quote(formatURL(p, url)) + "}}";
            String messageJSON;
            if (!message.trim().equals("")) {
                messageJSON = "{\"text\":" + JSONObject.quote(message) + "}";
            }
            else {
                messageJSON = "{\"text\":" + JSONObject.quote(reminderMessage) + "}";
            }

            Object message1 = null, message2 = null;
            try {
                // The serializer is first looked up as a nested class of IChatBaseComponent; if
                // that fails, the code tries a top-level ChatSerializer in the same package.
                message1 = getNMSClass("IChatBaseComponent$ChatSerializer").getMethod("a", String.class).invoke(null, messageJSON);
                message2 = getNMSClass("IChatBaseComponent$ChatSerializer").getMethod("a", String.class).invoke(null, linkJSON);
            } catch (Exception e) {
                //Probably on an earlier version, so the ChatSerializer is located directly in the minecraft.server package
                message1 = getNMSClass("ChatSerializer").getMethod("a", String.class).invoke(null, messageJSON);
                message2 = getNMSClass("ChatSerializer").getMethod("a", String.class).invoke(null, linkJSON);
            }

            Object packet = getNMSClass("PacketPlayOutChat").getConstructor(new Class<?>[]{getNMSClass("IChatBaseComponent")}).newInstance(message1);
            Object packet2 = getNMSClass("PacketPlayOutChat").getConstructor(new Class<?>[]{getNMSClass("IChatBaseComponent")}).newInstance(message2);
            
            sendPacket(p, packet);
            sendPacket(p, packet2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reaches the player's underlying server object through getHandle, reads its playerConnection
     * field and calls sendPacket on it with the given packet.
     */
    public void sendPacket(Player p, Object packet) throws NoSuchMethodException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException, InvocationTargetException {
        Object nmsPlayer = p.getClass().getMethod("getHandle").invoke(p);
        Object plrConnection = nmsPlayer.getClass().getField("playerConnection").get(nmsPlayer);
        plrConnection.getClass().getMethod("sendPacket", getNMSClass("Packet")).invoke(plrConnection, packet);
    }
    
    public void sendLinkMessage(Player player, String message) {
        // Link messages are only sent while the hub socket reports that it is connected.
        if (hubClient.GetSocket().connected()) {
            sendLinkAgnostic(player, message, url);
        }
    }
    
    /**
     * Replaces each placeholder with replaceAll, so placeholder names are treated as regex
     * patterns. For example, member 42, server 7 and player Steve turn the default url into
     * user=42&gm=minecraft&clt_user=Steve&srv_id=7. serverID stays 0 until OnServerId is called,
     * and <hash> becomes the string returned by getHashCode.
     */
    private String formatURL(Player player, String url) {
        String out = url.replaceAll("<player>", player.getName());
        out = out.replaceAll("<memberid>", Integer.toString(memberID));        
        out = out.replaceAll("<serverid>", Integer.toString(serverID));
        out = out.replaceAll("<hash>", getHashCode(player));
        return out;
    }
    
    private String getHashCode(Player player) {
        return "";
    }
    
    public void sendSponsoredMessage(Player player, String message, String url) {
        sendLinkAgnostic(player, message, url);
    }
    
    /**
     * Always indexes rewards, whatever list the caller is using, and wraps the index with modulo.
     * With 3 rewards, index 4 selects entry 1. rewards must not be empty.
     */
    private CommandTriplet getCommand(int index) {
        int max = rewards.size();
        return rewards.get(index % max);
    }
    
    /**
     * Turns bare & and # into the § colour-code sign and keeps \& and \# as a literal & or #. For
     * example, "&aHi \&more" becomes "§aHi &more". Because placeholder words are used along the
     * way, text that already contains "tempAmpersand" or "tempHash" also comes out as & or #.
     */
    private String formatString(String string) {
        String str = string.replace("\\&", "tempAmpersand");
        str = str.replace("\\#", "tempHash");
        str = str.replace("#", "§");
        str = str.replace("&", "§");
        str = str.replace("tempAmpersand", "&");
        str = str.replace("tempHash", "#");
        return str;
    }
    
    private void dispatchCommandAll(Player player, ArrayList<CommandTriplet> commands) {
        for (CommandTriplet command : commands) {
            executeCommand(command, player);
        }
    }
    
    private void dispatchCommandRandom(Player player, ArrayList<CommandTriplet> commands) {
        // Picks one entry uniformly at random; the list must not be empty.
        CommandTriplet command = commands.get(rng.nextInt(commands.size()));
        executeCommand(command, player);
    }
    
    private void dispatchCommandSequential(Player player, ArrayList<CommandTriplet> commands) {
        // Advances the player's stored index by one, or starts it at 0 on the first sequential
        // reward; getCommand then wraps it to the list size.
        if (currentRewardID.containsKey(player)) {
            currentRewardID.put(player, currentRewardID.get(player)+1);
        } else {
            currentRewardID.put(player, 0);
        }
        
        CommandTriplet command = getCommand(currentRewardID.get(player));
        executeCommand(command, player);
    }
    
    private void dispatchCommandWeighted(Player player, ArrayList<CommandTriplet> commands) {
        CommandTriplet command = getCommandWeighted(commands);
        executeCommand(command, player);
    }
    
    /**
     * floorMod maps any random long, negative ones included, into 0 to aggregateProbability−1. The
     * loop then returns the first entry whose running weight total is above that value. For
     * example, weights 1 and 3 give a total of 4, so value 0 picks the first entry and values 1 to
     * 3 pick the second. The fallback to entry 0 is only reached if the weights do not add up to
     * aggregateProbability.
     */
    private CommandTriplet getCommandWeighted(ArrayList<CommandTriplet> commands) {
        long value = rng.nextLong();
        value = Math.floorMod(value, aggregateProbability);
        long sum = 0;
        
        // Pick the command whose cumulative weight range contains value
        for (CommandTriplet command : commands) {
            sum += command.getProbability();
            if (value < sum) {
                return command;
            }
        }
        return commands.get(0);
    }
    
    /**
     * Calls the non-public URLClassLoader.addURL through reflection to append a jar to the system
     * class loader. The cast needs the system loader to be a URLClassLoader, and any failure is
     * rethrown as an IOException.
     */
    private void addClassPath(URL url) throws IOException {
        URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
        
        Class<URLClassLoader> sysclass = URLClassLoader.class;
        
        try {
           Method method = sysclass.getDeclaredMethod("addURL", new Class[]{URL.class});
           method.setAccessible(true);
           method.invoke(sysloader, new Object[]{url});
        }catch (Throwable t) {
           t.printStackTrace();
           throw new IOException("Error adding " + url + " to system classloader.");
        }
    }

    private void loadConfig() {
        // Lists are cleared first so that an early return for a bad member ID leaves no old
        // commands behind.
        rewards.clear();
        joinCommands.clear();
        excludedWorlds.clear();
        
        memberID = getConfig().getInt("bravarix-member-id");
        // A missing key reads as 0, so a config without a member ID also disables the plugin, and
        // no other settings are read after that.
        if (memberID <= 0) {
            getLogger().log(new LogRecord(Level.SEVERE, "Your BravaRix member ID is invalid! Ensure your config file is set up properly, and contact support if the issue persists."));
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        else {
            System.out.println("Your BravaRix member ID is: " + memberID + ".");
        }
        
        rewards = parseCommandList("rewards");
        
        System.out.println("BravaRix: Rewards list successfully loaded!");
        
        // The total is reset before summing. Since each weight is at least 1, a list with no
        // probabilities set has a total equal to its size.
        aggregateProbability = 0;
        for (CommandTriplet triplet : rewards) {
            aggregateProbability += triplet.getProbability();
        }
        System.out.println("BravaRix: Aggregate probability set: value is " + aggregateProbability);
        
        joinCommands = parseCommandList("join-commands");
        System.out.println("BravaRix: Join commands successfully loaded!");
        
        rewardMode = getMode("reward-mode");
        System.out.println("BravaRix: Reward mode set to: " + rewardMode);
        
        linkMessage = getConfig().getString("link-message");
        if (linkMessage == null) linkMessage = defaultLinkMessage;
        linkMessage = formatString(linkMessage);
        System.out.println("BravaRix: Link message set to: \"" + linkMessage + "\"");
        
        thanksMessage = getConfig().getString("thanks-message");
        if (thanksMessage == null) thanksMessage = defaultThanksMessage;
        thanksMessage = formatString(thanksMessage);
        System.out.println("BravaRix: Thanks message set to: \"" + thanksMessage + "\"");
        
        cooldownMessage = getConfig().getString("cooldown-message");
        if (cooldownMessage == null) cooldownMessage = defaultCooldownMessage;
        cooldownMessage = formatString(cooldownMessage);
        System.out.println("BravaRix: Cooldown message set to: \"" + cooldownMessage + "\"");
        
        // Negative values fall back to 0 minutes; a missing key also reads as 0.
        cooldownMins = getConfig().getInt("cooldown-minutes");
        if (cooldownMins < 0) cooldownMins = defaultCooldownMins;
        System.out.println("BravaRix: Cooldown duration set to " + cooldownMins + " minutes.");
        
        reminderMessage = getConfig().getString("reminder-message");
        // A blank reminder message is replaced by the default, so sendLink and sendLinkAgnostic
        // always get a non-null text.
        if (reminderMessage == null || reminderMessage.trim().equals("")) reminderMessage = defaultReminderMessage;
        reminderMessage = formatString(reminderMessage);
        System.out.println("BravaRix: Reminder message: " + reminderMessage);
        
        excludedWorlds = new ArrayList<String>();
        for (String world : getConfig().getStringList("excluded-worlds")) {
            excludedWorlds.add(world);
        }
        
        welcomeMessage = getConfig().getString("welcome-message");
        if (welcomeMessage == null) welcomeMessage = defaultWelcomeMessage;
        welcomeMessage = formatString(welcomeMessage);
        System.out.println("BravaRix: Welcome message: " + welcomeMessage);
        
        broadcastRewards = getConfig().getBoolean("global-reward-messages");
        System.out.println("BravaRix: display reward messages globally? " + broadcastRewards);
        
        reapplyJoinCommands = getConfig().getBoolean("reapply-join-commands");
        System.out.println("BravaRix: reapply join commands? " + reapplyJoinCommands);
        
        rewardPlayerOnError = getConfig().getBoolean("give-reward-when-video-unavailable");
        System.out.println("BravaRix: reward player when video unavailable? " + rewardPlayerOnError);
        
        rewardPlayerOnBanner = getConfig().getBoolean("give-reward-on-banner");
        System.out.println("BravaRix: reward player on banner? " + rewardPlayerOnBanner);
        
        rewardPlayerOnBannerError = getConfig().getBoolean("give-reward-on-banner-error");
        System.out.println("BravaRix: reward player on banner error? " + rewardPlayerOnBannerError);
        
        videoErrorMessage = getConfig().getString("video-error-message");
        if (videoErrorMessage == null || videoErrorMessage.trim().equals("")) videoErrorMessage = defaultVideoErrorMessage;
        videoErrorMessage = formatString(videoErrorMessage);
        
        // Zero turns reminders off, and negative values are treated as zero.
        reminderMins = getConfig().getInt("reminder-delay-minutes");
        if (reminderMins < 0) reminderMins = 0;
        System.out.println("BravaRix: Reminder time, minutes: " + reminderMins);

        // An existing task is cancelled before a new one is scheduled, so a reload leaves only one
        // reminder task running.
        if (reminderTaskID == -1) {
            scheduleReminder();
        }
        else {
            Bukkit.getScheduler().cancelTask(reminderTaskID);
            scheduleReminder();
        }
    }
    
    /**
     * Each list item must be a map whose "command" value is a string. "description" is optional
     * and becomes "" when absent. "probability" is optional, defaults to 1 and is raised to at
     * least 1, so 0 becomes 1 and 5 stays 5. A value that is not an Integer throws
     * ClassCastException.
     */
    private ArrayList<CommandTriplet> parseCommandList(String type) {
        ArrayList<CommandTriplet> commands = new ArrayList<CommandTriplet>();
        if (getConfig().getMapList(type) != null) {
            List<Map<?, ?>> mapList = getConfig().getMapList(type);

            for (Map<?, ?> triplet : mapList) {
                String command = formatString((String)triplet.get("command"));
              
                String description;                
                if (triplet.get("description") == null)
                {
                    description = "";
                }
                else
                {
                    description = formatString((String)triplet.get("description"));
                }
                
                Integer value;
                if (triplet.get("probability") != null)
                {
                    value = Math.max((Integer)triplet.get("probability"), 1);
                }
                else
                {
                    value = 1;
                }
                
                CommandTriplet p = new CommandTriplet(command, description, value);
                commands.add(p);
            }
        }
        return commands;
    }
    
    /**
     * Prints the message in the given ANSI colour and then resets the terminal colour.
     */
    private void printc(String message, String colour) {
        System.out.print(colour);
        System.out.println(message);
        System.out.print(COLOUR_RESET);
        
    }

    /**
     * When broadcasting is on, the description is sent to every other online player with <player>
     * replaced by the name. The player themself sees it with "You" instead, and an empty
     * description is not sent at all. The command then runs as the console with <player> replaced
     * by the player's name.
     */
    private void executeCommand(CommandTriplet command, Player player) {
        String description = command.getDescription();
        if (broadcastRewards) {
            for (Player ply : Bukkit.getServer().getOnlinePlayers()) {
                if (ply != player && description != null && !description.equals(""))
                    ply.sendMessage(description.replaceAll("<player>", player.getName()));
            }
        }
        if (description != null && !description.equals("")) player.sendMessage(description.replaceAll("<player>", "You"));
        
        String comm = command.getCommand();
        comm = comm.replaceAll("<player>", player.getName());
        Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), comm);
    }

    @Override
    public void clearCooldowns() {
        Cooldown.clearAllCooldowns();
    }

    @Override
    public void clearCooldown(String player) {
        Cooldown.clearCooldown(player);
    }

    @Override
    public boolean onCooldown(String player) {
        return Cooldown.playerOnCooldown(player);
    }

    @Override
    public long cooldownLeft(String player) {
        return Cooldown.getCooldownLeft(player);
    }

    @Override
    public void loadConfigCommand() {
        // Re-reads config.yml from disk before loadConfig, so edits made to the file take effect;
        // loadConfig also reschedules the reminder task.
        this.reloadConfig();
        loadConfig();
    }
    
    /**
     * Upper-cases the configured value and maps it to a Mode, so "weighted" becomes WEIGHTED. An
     * unknown value logs a message and falls back to ALL.
     */
    private Mode getMode(String path) {
        String str = this.getConfig().getString(path).toUpperCase();
        Mode mode;
        try{
            mode = Mode.valueOf(str);
        }catch(IllegalArgumentException e) {
            System.out.println("Error: invalid value for " + path + " in config file. Using mode " + defaultMode.toString() + " instead.");
            mode = defaultMode;
        }
        return mode;
    }

    @Override
    public void rewardPlayer(Player player) {
        // Goes through VideoComplete, so a manual reward runs on the main thread and passes the
        // same world and cooldown checks as a finished video.
        VideoComplete(player.getName());
    }

    @Override
    public void setMode(String mode) {
        // Matches without regard to case. A null or unknown name leaves the current mode as it is,
        // and the change is not written to the config.
        if(mode == null)
            return;
        
        if(mode.equalsIgnoreCase("all")) {
            rewardMode = Mode.ALL;
        }
        else if(mode.equalsIgnoreCase("sequential")) {
            rewardMode = Mode.SEQUENTIAL;
        }
        else if(mode.equalsIgnoreCase("random")) {
            rewardMode = Mode.RANDOM;
        }
        else if(mode.equalsIgnoreCase("weighted")) {
            rewardMode = Mode.WEIGHTED;
        }
    }

    @Override
    public int GetMemberID() {
        return this.memberID;
    }

    @Override
    public void sendLink(Player player, String message) {
        // The message argument is not used; the hub's answer comes back later through
        // LinkReceived.
        hubClient.GetLink(player);
    }

    @Override
    public int getServerID() {
        return this.serverID;
    }

    @Override
    public int getCooldownMinutes() {
        return this.cooldownMins;
    }
}
