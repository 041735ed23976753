package me.nachos.admaps;

import static com.bravarix.commandad.StandInServer.open;
import static com.bravarix.commandad.StandInServer.runFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

import com.bravarix.commandad.StandInServer;

/** AdMaps's jobs, driven through the stand-in server's console, hub and campaign host. */
public class AdMapsIT {
    /**
     * Group 1 is the frame's entity id and group 2 the map number; %s takes the player's name.
     */
    private static final String shows = "\\[map to %s\\] frame (\\S+) shows map #(\\d+)";
    /**
     * Group 1 is the content tag printed for a map; players are compared by it to tell whether
     * they saw the same campaign image.
     */
    private static final String content = "\\[map to %s\\] map #\\d+ content (#\\w+)";
    private static final String link = "http://hub.example/watch?player=alice&source=admaps";

    /** The server with alice (US) online and her "wall" placed, once her country is known. */
    private static StandInServer withWall(Path run, String size) throws Exception {
        StandInServer server = new StandInServer(run);
        // Order matters: the logo image is fetched and alice's geoip answer arrives before the map
        // is created and placed, and no exception may show on the way.
        server.play("hub <- GET /img/logo.png", "> join alice 192.0.2.5", "hub -> geoip_response", "! Exception",
                "> as alice admaps create wall " + size, "> as alice admaps place wall", "[to alice] Ad map wall placed.");
        return server;
    }

    /** The frame of a pane, as the saved map holds it. */
    private static String pane(Path run, String pane) throws Exception {
        Properties map = new Properties();
        try (FileInputStream in = new FileInputStream(run.resolve("plugins/AdMaps/wall.properties").toFile())) {
            map.load(in);
        }
        // Keys are pane.<x>.<y>, e.g. pane.2.1 on a 3x2 wall; the value is an entity id that click
        // and hit accept, empty for a map not yet placed, and null if the key is absent.
        return map.getProperty("pane." + pane);
    }

    @Test
    public void startUpLoadsSavedMapsReportsBrokenOnesAndLogsIn() throws Exception {
        Path run = runFolder();
        Path campaigns = run.resolve("campaigns.json"); // A pipe: the campaign host answers once it is written
        // AdHub reads this file anew for each campaigns.json request, so with a named pipe that
        // request blocks until the test writes to it; start-up output is checked before any
        // campaign arrives.
        new ProcessBuilder("mkfifo", campaigns.toString()).start().waitFor();
        Files.createDirectories(run.resolve("plugins/AdMaps"));
        Files.write(run.resolve("plugins/AdMaps/wall.properties"), "id=wall\nxPanes=1\nyPanes=1\npane.0.0=\nitems=\n".getBytes());
        // xPanes is not a number, so loading this file must only warn while the rest loads.
        Files.write(run.resolve("plugins/AdMaps/broken.properties"), "xPanes=wide\n".getBytes());
        try (StandInServer server = new StandInServer(run, "CAMPAIGNS=" + campaigns)) {
            server.play("[WARNING] Could not load ad map file broken.properties", "hub <- login [4242, , 25565]",
                    "hub <- login [4242, , 25565]", "> admaps list", "wall: 1x1, not placed");
            // Not JSON: the blocked download gets this text, and AdMaps must log a JSONException
            // yet still handle a join.
            Files.write(campaigns, "Service unavailable".getBytes());
            server.play("JSONException", "> join alice 192.0.2.5", "hub -> geoip_response", "! NullPointerException");
        }
    }

    @Test
    public void campaignImagesAreCutIntoSixByFourTiles() throws Exception {
        try (StandInServer server = withWall(runFolder(), "6 4")) {
            server.play("Downloaded 2 campaigns", "> move alice 1 64 1");
            Set<String> maps = new HashSet<>();
            for (int i = 0; i < 24; i++) {
                // A 6x4 wall has 24 panes, so 24 different map numbers mean each tile got its own
                // map.
                maps.add(server.awaitMatch(String.format(shows, "alice"), 20).group(2));
            }
            assertEquals(24, maps.size());
        }
    }

    @Test
    public void hubLogoMessageAndLinkBecomeTheDefaultCampaign() throws Exception {
        Path run = runFolder();
        try (StandInServer server = withWall(run, "3 2")) {
            server.send("join bob 203.0.113.9");
            server.awaitMatch(String.format(shows, "bob"), 20);
            // The text and link are the ones AdHub sends in logo_response, shown to bob when he
            // clicks the wall.
            server.play("> click bob " + pane(run, "0.0"), "[chat to bob] {\"text\":\"Visit our sponsor!\",\"color\":\"yellow\","
                    + "\"clickEvent\":{\"action\":\"open_url\",\"value\":\"http://campaign-host.example/sponsor\"}");
        }
    }

    @Test
    public void countryAndDatesPickEachPlayersCampaign() throws Exception {
        try (StandInServer server = withWall(runFolder(), "3 2")) {
            server.send("join bob 203.0.113.9");
            String fallback = server.awaitMatch(String.format(content, "bob"), 20).group(1);
            server.send("join dave 198.51.100.7"); // DE: only the campaign that has ended
            assertEquals(fallback, server.awaitMatch(String.format(content, "dave"), 20).group(1));
            server.send("world alice world_nether");
            assertNotEquals(fallback, server.awaitMatch(String.format(content, "alice"), 20).group(1));
            // alice, bob and dave have caused one geoip request each; erin shares alice's address,
            // so her join must bring no fourth.
            server.play("hub <- geoip", "hub <- geoip", "hub <- geoip", "> join erin 192.0.2.5"); // alice's address
            server.awaitMatch(String.format(content, "erin"), 20);
            server.refute("hub <- geoip");
        }
    }

    @Test
    public void mapsAreResentEveryMinuteAndOnApproachWithOneImpression() throws Exception {
        try (StandInServer server = withWall(runFolder(), "3 2")) {
            for (String move : new String[] {"100 64 0", "30 64 0", "3 64 0", "2 64 0"}) {
                for (int i = 0; i < 6; i++) { // Only every sixth move is looked at
                    server.send("move alice " + move);
                }
                // At x 100 nothing may be sent; at 30, 3 and 2 a map must be shown each time.
                if (move.startsWith("100")) {
                    server.refute("[map to alice] frame");
                } else {
                    server.awaitMatch(String.format(shows, "alice"), 20);
                }
            }
            // However often the maps were shown, exactly one impression reaches the hub.
            server.play("hub: impressions 1", "! hub: impressions 2");
            // 75 seconds covers the once-a-minute resend, which comes with no further move.
            server.awaitMatch(String.format(content, "alice"), 75);
        }
    }

    @Test
    public void hitsOnAdMapFramesAreCancelled() throws Exception {
        Path run = runFolder();
        try (StandInServer server = withWall(run, "3 2")) {
            // A hit on a wall frame must be cancelled; then a plain frame is spawned at 9 64 9,
            // whose id CraftServer prints as "frame <id>".
            server.play("> hit alice " + pane(run, "2.1"), "cancelled: true", "> frame world 9 64 9");
            server.play("> hit alice " + server.awaitMatch("^frame (\\S+)$", 20).group(1), "cancelled: false");
        }
    }

    @Test
    public void rightClickAsksForCampaignLinkOrTellsCooldownLeft() throws Exception {
        Path run = runFolder();
        try (StandInServer server = withWall(run, "3 2")) {
            server.play("> click alice " + pane(run, "1.0"), "hub <- link [alice", "[chat to alice] {\"text\":\"Spring sale: "
                    + "watch the trailer for a reward!\",\"color\":\"yellow\",\"clickEvent\":{\"action\":\"open_url\",\"value\":\"" + link);
            // The hub's /watch page sends complete_response to the client that asked for alice's
            // link.
            open(link);
            server.play("[to alice] Thank you", "> click alice " + pane(run, "1.0"));
            // The reward just given starts a five-minute wait, so a few seconds later over 4
            // minutes remain.
            server.awaitMatch("\\[chat to alice\\] \\{\"text\":\"Sorry you must wait at least 4 minutes and \\d+ seconds", 20);
        }
    }

    @Test
    public void watchingTheCampaignLinkRunsItsRewardsOnce() throws Exception {
        Path run = runFolder();
        try (StandInServer server = withWall(run, "3 2")) {
            server.play("> click alice " + pane(run, "0.1"), link);
            open(link);
            server.play("dispatched: give alice diamond 2", "dispatched: say alice watched the spring trailer",
                    "[to alice] Thank you for watching the ad, alice!", "[to alice] You can receive a new reward in 5 minutes.");
            open(link);
            server.play("[chat to alice] {\"text\":\"Sorry you must wait at least 4 minutes", "! dispatched: give alice", "> quit alice");
            open(link);
            // alice has quit, so the hub's completion for her must be handled without a
            // NullPointerException.
            server.play("hub -> complete_response [alice]", "! NullPointerException");
        }
    }

    @Test
    public void mapItemGoesIntoEmptyFrameAndLeavesTheHandUnlessCreative() throws Exception {
        try (StandInServer server = withWall(runFolder(), "1 1")) {
            String[] frames = new String[3];
            for (int i = 0; i < 3; i++) {
                server.send("frame world " + i + " 70 5");
                frames[i] = server.awaitMatch("^frame (\\S+)$", 20).group(1);
            }
            // A renamed map without the AdMaps lore must cause no exception. In survival the map
            // put in frame 0 leaves the hand, so frame 1 gets nothing; in creative the held map
            // stays, fills frames 1 and 2, and skips frame 0, which already holds one.
            server.play("> hold alice MAP", "> rename alice Treasure", "> click alice " + frames[0], "! NullPointerException",
                    "> hold alice MAP AdMaps ID: wall", "> click alice " + frames[0],
                    "[frame " + frames[0] + "] MAP x1 name=\"\" lore=[AdMaps ID: wall]", "> click alice " + frames[1],
                    "! [frame " + frames[1], "> gamemode alice CREATIVE", "> hold alice MAP AdMaps ID: wall",
                    "> click alice " + frames[0], "> click alice " + frames[1], "> click alice " + frames[2],
                    "[frame " + frames[1] + "] MAP x1", "[frame " + frames[2] + "] MAP x1", "! [frame " + frames[0]);
        }
    }

    @Test
    public void admapsSubCommandsAnswerOneLineEach() throws Exception {
        try (StandInServer server = new StandInServer(runFolder())) {
            // The console cannot place a map; sizes run 1 to 6 wide and 1 to 4 high, so 7x1 is
            // refused, and a missing size or an unknown sub-command gives the usage line.
            server.play("> join alice 192.0.2.5", "> admaps list", "There are no ad maps.",
                    "> admaps create wall 3 2", "Ad map wall created, 3x2.", "> admaps create wall 2 2", "Ad map wall already exists.",
                    "> admaps create big 7 1", "An ad map is 1 to 6 panes wide and 1 to 4 panes high.",
                    "> admaps create big wide 1", "Width and height must be whole numbers.", "> admaps create big", "Usage: /admaps",
                    "> admaps place wall", "Only a player can place an ad map.", "> as alice admaps place wall",
                    "[to alice] Ad map wall placed.", "> as alice admaps place wall", "[to alice] Ad map wall is already placed.",
                    "> admaps place nowhere", "There is no ad map nowhere.", "> admaps list", "wall: 3x2, placed",
                    "> admaps delete wall", "Ad map wall deleted.", "> admaps list", "There are no ad maps.",
                    "> admaps fly", "Usage: /admaps");
        }
    }

    @Test
    public void mapsSurviveRestartAndDeleteRemovesFramesAndFile() throws Exception {
        Path run = runFolder();
        withWall(run, "2 1").close();
        String frame = pane(run, "1.0");
        try (StandInServer server = new StandInServer(run)) {
            // After the restart bob sees the saved frame; once the wall is deleted that entity is
            // gone, so CraftServer's lookup fails with "No entity".
            server.play("> admaps list", "wall: 2x1, placed", "> join bob 203.0.113.9", "[map to bob] frame " + frame + " shows map #",
                    "> admaps delete wall", "Ad map wall deleted.", "> hit bob " + frame, "No entity " + frame);
        }
        assertFalse(Files.exists(run.resolve("plugins/AdMaps/wall.properties")));
    }
}
