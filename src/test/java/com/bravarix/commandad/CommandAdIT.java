/*
 * Integration tests that start the server and hub processes through StandInServer, type console
 * commands and open hub pages as a player's browser would, then check the printed lines. Each test
 * builds its own run folder from the shipped config with text pairs swapped in, so only tests that
 * reuse a folder on purpose share state.
 */
package com.bravarix.commandad;

import static com.bravarix.commandad.StandInServer.open;
import static com.bravarix.commandad.StandInServer.runFolder;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** CommandAd's jobs, driven through the stand-in server's console and the stand-in hub's pages. */
public class CommandAdIT {
    /**
     * Opening this page with a player's name appended acts as that player finishing an ad.
     */
    private static final String watch = "http://hub.example/watch?player=";

    @Test
    public void startUpExtractsLibrariesLogsInAndFallsBackToModeAll() throws Exception {
        // An unknown mode value makes start-up fall back to mode ALL.
        Path run = runFolder("reward-mode: all", "reward-mode: sideways");
        try (StandInServer server = new StandInServer(run)) {
            server.play("Error: invalid value for reward-mode in config file. Using mode ALL instead.",
                    "hub <- login [4242, , 25565]", "Received index", "Received index", "> cad info");
            // The server id may be 1 or 2, so a regex accepts either.
            server.awaitMatch("^Member ID: 4242, server ID: [12], cooldown: 5 minutes.$", 20);
            server.refute("could not be loaded");
        }
        // Seven library jars are expected in the CommandAd folder after start-up.
        assertEquals(7, Files.list(run.resolve("plugins/CommandAd")).filter(file -> file.toString().endsWith(".jar")).count());
    }

    @Test
    public void freshInstallWritesDefaultConfigAndRefusesMemberIdZero() throws Exception {
        Path run = Files.createTempDirectory("run");
        // The run folder has no config, so the plug-in writes its default with member id 0; the
        // empty MEMBER_ID setting also stops StandInServer waiting for a hub login.
        try (StandInServer server = new StandInServer(run, "MEMBER_ID=")) {
            server.play("[SEVERE] Your BravaRix member ID is invalid!", "Could not enable AdMaps", "> cad info",
                    "dispatched: cad info", "! hub <- login", "! Exception");
        }
        String config = new String(Files.readAllBytes(run.resolve("plugins/CommandAd/config.yml")), UTF_8);
        assertTrue(config.contains("bravarix-member-id: 0"));
    }

    @Test
    public void joinAsksForLinkAndRunsJoinCommandsUnlessImmune() throws Exception {
        try (StandInServer server = new StandInServer(runFolder())) {
            // The second player holds cad.immunity, so the welcome still arrives but neither the
            // join command nor a link request may appear.
            server.play("> join alice 192.0.2.5", "[to alice] Welcome to the server!",
                    "dispatched: say alice can watch an ad for a reward", "hub <- link [alice, 192.0.2.5]",
                    "> perm bob cad.immunity", "> join bob 192.0.2.6", "[to bob] Welcome to the server!",
                    "! bob can watch", "! link [bob");
        }
    }

    @Test
    public void hubLinkBecomesSponsoredMessageOrReminderWhenEmpty() throws Exception {
        try (StandInServer server = new StandInServer(runFolder())) {
            server.play("> join alice 192.0.2.5", "[chat to alice] {\"text\":\"Watch a short ad for a reward!\"}",
                    "{\"text\":\"Click here to watch an ad!\",\"clickEvent\": {\"action\":\"open_url\",\"value\":\"" + watch + "alice\"}}");
        }
        try (StandInServer server = new StandInServer(runFolder(), "HUB_MESSAGE=")) {
            // With an empty hub message the plug-in sends a reminder and a link built from member
            // id, player name and server id; the escaped "?" keeps it literal in the regex.
            server.play("> join alice 192.0.2.5", "[chat to alice] {\"text\":\"Don't forget to watch an ad for a reward!\"}");
            server.awaitMatch("\"value\":\"http://ads.example/motd/\\?user=4242&gm=minecraft&clt_user=alice&srv_id=[12]\"", 20);
        }
    }

    @Test
    public void watchingRewardsOnceWithGlobalMessagesButNotInExcludedWorld() throws Exception {
        try (StandInServer server = new StandInServer(runFolder())) {
            server.play("> join alice 192.0.2.5", "> join bob 192.0.2.6", "hub -> link_response [bob");
            assertEquals(200, open(watch + "alice"));
            server.play("[to alice] Thank you for watching the ad, alice!", "[to alice] You received a diamond for watching an ad!",
                    "[to bob] alice received a diamond for watching an ad!", "dispatched: give alice diamond 1",
                    "dispatched: give alice emerald 3");
            open(watch + "alice");
            // A second watch within the cooldown gives the 5-minute notice and no give command.
            server.play("[to alice] You can receive a new reward in 5 minutes.", "! dispatched: give alice",
                    "> world bob world_nether");
            open(watch + "bob");
            server.play("[to bob] The world you are in does not allow rewards.", "! give bob");
            assertEquals(404, open(watch + "nobody"));
            // This name is a prefix of the second player's name; the comma pins the awaited line
            // to the exact name, and quitting before the page opens checks that nothing goes to
            // the longer name and no exception follows.
            server.play("> join bo 192.0.2.7", "hub -> link_response [bo,", "> quit bo");
            open(watch + "bo"); // Not bob's
            server.play("hub -> complete_response [bo]", "! [to bob] The world", "! NullPointerException");
        }
    }

    @Test
    public void rewardModesPickWeightedRandomAndSequentialCommands() throws Exception {
        // The weight is raised to 100000000, so weighted mode is expected to give the emerald
        // command and never the diamond.
        try (StandInServer server = new StandInServer(runFolder("reward-mode: all", "reward-mode: weighted",
                "probability: 3", "probability: 100000000"))) {
            server.play("> join alice 192.0.2.5", "> join bob 192.0.2.6", "> cad reward alice",
                    "dispatched: give alice emerald 3", "! give alice diamond",
                    "> cad mode random", "> cad clear alice", "> cad reward alice");
            // Random mode may dispatch either command, but only one; the next step refutes a
            // second.
            server.awaitMatch("dispatched: give alice (diamond|emerald)", 20);
            server.play("! dispatched: give alice", "> cad mode sequential");
            // clearall before each reward keeps the cooldown out of the way; the second player's
            // first sequential reward is the diamond again, so the sequence is expected to be kept
            // per player.
            for (String reward : new String[] {"alice diamond", "alice emerald", "alice diamond", "bob diamond"}) {
                server.play("> cad clearall", "> cad reward " + reward.split(" ")[0], "dispatched: give " + reward);
            }
        }
    }

    @Test
    public void videoErrorGivesMessageOrRewardBySetting() throws Exception {
        Path run = runFolder();
        try (StandInServer server = new StandInServer(run)) {
            server.play("> join alice 192.0.2.5", "hub -> link_response [alice");
            open("http://hub.example/error?player=alice");
            server.await("[to alice] Unfortunately no video was available. Try again later!");
            // writeConfig rewrites the file from the shipped config, so only this pair differs
            // from the defaults, and the reload applies it.
            StandInServer.writeConfig(run, "give-reward-when-video-unavailable: false", "give-reward-when-video-unavailable: true");
            server.play("> cad reload", "CommandAd config reloaded.");
            open("http://hub.example/error?player=alice");
            server.await("[to alice] Thank you for watching the ad, alice!");
        }
    }

    @Test
    public void bannerPagesRewardOnlyWhenTheirSettingIsOn() throws Exception {
        Path run = runFolder();
        try (StandInServer server = new StandInServer(run)) {
            server.play("> join alice 192.0.2.5", "hub -> link_response [alice");
            open("http://hub.example/banner?player=alice");
            open("http://hub.example/bannererror?player=alice");
            server.refute("[to alice] Thank you");
            StandInServer.writeConfig(run, "on-banner: false", "on-banner: true", "on-banner-error: false", "on-banner-error: true");
            server.play("> cad reload", "CommandAd config reloaded.");
            open("http://hub.example/banner?player=alice");
            // Clearing the cooldown lets the banner-error page reward again.
            server.play("[to alice] Thank you for watching the ad, alice!", "> cad clear alice", "Cooldown cleared");
            open("http://hub.example/bannererror?player=alice");
            server.await("[to alice] Thank you for watching the ad, alice!");
        }
    }

    @Test
    public void reminderSendsLinksToThoseNotOnCooldownExcludedOrImmune() throws Exception {
        // One-minute reminders that also reapply the join commands.
        try (StandInServer server = new StandInServer(runFolder("reminder-delay-minutes: 10", "reminder-delay-minutes: 1",
                "reapply-join-commands: false", "reapply-join-commands: true"))) {
            // The third player is immune, the second is moved to an excluded world and the fourth
            // is rewarded onto cooldown; after the reload only the first player may get a link.
            server.play("> perm carol cad.immunity", "> join alice 192.0.2.5", "> join bob 192.0.2.5", "> join carol 192.0.2.5",
                    "> join dave 192.0.2.5", "> world bob world_nether", "> cad reward dave", "[to dave] Thank you",
                    "hub <- link [alice", "dispatched: say alice", "hub <- link [bob", "hub <- link [dave",
                    "> cad reload", // The reminder runs at once, then every minute
                    "hub <- link [alice", "dispatched: say alice", "! link [bob", "! link [carol", "! link [dave");
        }
    }

    @Test
    public void cooldownsSurviveRestart() throws Exception {
        Path run = runFolder();
        try (StandInServer server = new StandInServer(run)) {
            server.play("> join alice 192.0.2.5", "> cad reward alice", "[to alice] Thank you for watching the ad, alice!");
        }
        try (StandInServer server = new StandInServer(run)) {
            // The same run folder brings the saved cooldown back; just under five minutes rounds
            // up to 5, and joining sends no link.
            server.play("> join alice 192.0.2.5", "> cad check alice", "alice is on cooldown for 5 more minutes.",
                    "! link [alice");
        }
    }

    @Test
    public void cadSubCommandsAnswerOneLineEach() throws Exception {
        try (StandInServer server = new StandInServer(runFolder())) {
            // "link" by name adds a hub link after the one from joining; run as a player it
            // targets the sender, while from the console with no name, like "check" with no name,
            // it answers usage.
            server.play("> join alice 192.0.2.5", "> cad reload", "CommandAd config reloaded.",
                    "> cad mode random", "Reward mode set to random.", "> cad check alice", "alice is not on cooldown.",
                    "> cad reward alice", "Rewarding alice.", "> cad check alice", "alice is on cooldown for 5 more minutes.",
                    "> cad clear alice", "Cooldown cleared for alice.", "> cad check alice", "alice is not on cooldown.",
                    "> cad reward alice", "Rewarding alice.", "> cad clearall", "All cooldowns cleared.",
                    "> cad check alice", "alice is not on cooldown.", "> cad info", "Member ID: 4242",
                    "> cad link alice", "Link requested for alice.", "hub <- link [alice", "hub <- link [alice",
                    "> as alice cad link", "[to alice] Link requested for alice.", "hub <- link [alice",
                    "> cad reward zed", "Player zed is not online.", "> cad mode fastest", "Usage: /cad",
                    "> cad link", "Usage: /cad", "> cad check", "Usage: /cad", "> cad fly", "Usage: /cad");
        }
    }

    @Test
    public void stopClosesHubConnectionAndSavesCooldowns() throws Exception {
        Path run = runFolder();
        // The server is left outside try-with-resources so lines printed during and after stop can
        // still be read.
        StandInServer server = new StandInServer(run);
        server.play("> join alice 192.0.2.5", "> cad reward alice", "[to alice] Thank you for watching the ad, alice!");
        server.close();
        server.play("Closing connection", "hub: disconnected");
        String cooldowns = new String(Files.readAllBytes(run.resolve("plugins/CommandAd/cooldowns.properties")), UTF_8);
        assertTrue(cooldowns.contains("alice="));
    }
}
