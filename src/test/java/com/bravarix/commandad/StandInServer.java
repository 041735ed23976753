package com.bravarix.commandad;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs stubs/start, types on its console and reads what the stand-in server and ad service print. */
public class StandInServer implements AutoCloseable {
    private final Process process;
    private final List<String> unread = new ArrayList<>();

    /** A run folder with the shipped CommandAd config, its member id set and each (old, new) pair replaced. */
    public static Path runFolder(String... replacements) throws IOException {
        Path run = Files.createTempDirectory("run");
        Files.createDirectories(run.resolve("plugins/CommandAd"));
        writeConfig(run, replacements);
        return run;
    }

    public static void writeConfig(Path run, String... replacements) throws IOException {
        String config = new String(Files.readAllBytes(Paths.get("src/main/resources/commandad/config.yml")), UTF_8)
                .replace("member-id: 0", "member-id: 4242");
        for (int i = 0; i < replacements.length; i += 2) {
            config = config.replace(replacements[i], replacements[i + 1]);
        }
        Files.write(run.resolve("plugins/CommandAd/config.yml"), config.getBytes(UTF_8));
    }

    /** Opens a page as the player's browser does; gives the HTTP status. */
    public static int open(String url) throws IOException {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** Starts hub and server, with settings such as "HUB_MESSAGE=", and waits until both plug-ins are logged in to the hub. */
    public StandInServer(Path run, String... settings) throws Exception {
        ProcessBuilder builder = new ProcessBuilder("stubs/start", run.toString()).redirectErrorStream(true);
        for (String setting : settings) {
            builder.environment().put(setting.split("=")[0], setting.substring(setting.indexOf('=') + 1));
        }
        process = builder.start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    synchronized (unread) {
                        unread.add(line);
                        unread.notifyAll();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        reader.setDaemon(true);
        reader.start();
        await("Done");
        if (!Arrays.asList(settings).contains("MEMBER_ID=")) { // Else CommandAd refuses to start
            play("hub -> login_response", "hub -> login_response");
        }
    }

    public void send(String line) throws IOException {
        process.getOutputStream().write((line + "\n").getBytes(UTF_8));
        process.getOutputStream().flush();
    }

    /** Each step in turn: "> line" is typed on the console, "! text" is refuted, any other text is awaited. */
    public void play(String... steps) throws Exception {
        for (String step : steps) {
            if (step.startsWith("> ")) {
                send(step.substring(2));
            } else if (step.startsWith("! ")) {
                refute(step.substring(2));
            } else {
                await(step);
            }
        }
    }

    public String await(String text) throws InterruptedException {
        return awaitMatch(Pattern.quote(text), 20).group();
    }

    /** Takes the first unread line in which the regex is found, waiting up to the given seconds for it. */
    public Matcher awaitMatch(String regex, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        synchronized (unread) {
            while (true) {
                for (Iterator<String> lines = unread.iterator(); lines.hasNext();) {
                    Matcher match = Pattern.compile(regex).matcher(lines.next());
                    if (match.find()) {
                        lines.remove();
                        return match;
                    }
                }
                if (System.currentTimeMillis() >= end) {
                    fail("Never printed: " + regex + "\nUnread:\n" + String.join("\n", unread));
                }
                unread.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    /** Fails if, two seconds on, an unread line holds the text. */
    public void refute(String text) throws InterruptedException {
        Thread.sleep(2000);
        synchronized (unread) {
            for (String line : unread) {
                assertFalse("Printed: " + line, line.contains(text));
            }
        }
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            send("stop");
        }
        process.waitFor(30, TimeUnit.SECONDS);
    }
}
