/* Stand-in (stubs/) for the ad service, not a rebuild of it: the hub's socket.io events on port 8080 and,
   on port 80, the pages that tell the hub an ad was watched, the campaign host's campaigns.json and
   placeholder images. Arguments: the ad message (may be empty), campaigns.json, the IP-to-country table. */
package adhub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AdHub {
    private static final Map<String, String> pageEvents = new HashMap<>();
    private static final Map<String, SocketIOClient> askers = new ConcurrentHashMap<>();

    static {
        pageEvents.put("/watch", "complete_response");
        pageEvents.put("/error", "aderror_response");
        pageEvents.put("/banner", "bannercomplete_response");
        pageEvents.put("/bannererror", "bannererror_response");
    }

    public static void main(String[] args) throws IOException {
        String message = args[0];
        Path campaigns = Paths.get(args[1]);
        List<String> countries = Files.readAllLines(Paths.get(args[2]));
        AtomicInteger logins = new AtomicInteger();
        AtomicInteger impressions = new AtomicInteger();

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
        http.createContext("/", exchange -> {
            try {
                serve(exchange, campaigns);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        });
        http.start();

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(8080);
        config.getSocketConfig().setReuseAddress(true); // A restart finds the last run's connections in TIME_WAIT
        SocketIOServer io = new SocketIOServer(config);
        on(io, "login", (client, data) -> send(client, "login_response", logins.incrementAndGet()),
                Integer.class, String.class, Integer.class);
        on(io, "link", (client, data) -> {
            String player = data.get(0);
            askers.put(player, client);
            send(client, "link_response", player, "http://hub.example/watch?player=" + player, message);
        }, String.class, String.class);
        on(io, "geoip", (client, data) -> send(client, "geoip_response", data.get(0), country(countries, data.get(1))),
                String.class, String.class);
        on(io, "logo", (client, data) -> send(client, "logo_response", "http://campaign-host.example/img/logo.png",
                "Visit our sponsor!", "http://campaign-host.example/sponsor"));
        on(io, "mcpainting_impression", (client, data) -> System.out.println("hub: impressions " + impressions.incrementAndGet()),
                String.class, String.class);
        io.addDisconnectListener(client -> System.out.println("hub: disconnected " + client.getSessionId()));
        try {
            io.start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1); // Port 8080 taken: end, so that the start script does not wait on another hub
        }
        // A client moves to WebSocket once its long poll ends; netty-socketio ends only the poll open at that moment, so
        // one begun just after held the move, and the client's messages, until the upgrade timed out. A no-op ends it.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> io.getAllClients().stream()
                .filter(client -> client.getTransport() == Transport.POLLING).forEach(client -> client.send(new Packet(PacketType.NOOP))),
                200, 200, TimeUnit.MILLISECONDS);
        System.out.println("hub: ready, ad message \"" + message + "\"");
    }

    private static void on(SocketIOServer io, String event, BiConsumer<SocketIOClient, MultiTypeArgs> handler, Class<?>... types) {
        io.addMultiTypeEventListener(event, (client, data, ack) -> {
            System.out.println("hub <- " + event + " " + data.getArgs());
            handler.accept(client, data);
        }, types);
    }

    private static void send(SocketIOClient client, String event, Object... args) {
        System.out.println("hub -> " + event + " " + Arrays.toString(args));
        client.sendEvent(event, args);
    }

    /** The country of the first row whose IP prefix matches, else "--". */
    private static String country(List<String> table, String ip) {
        for (String row : table) {
            String[] field = row.trim().split("\\s+");
            if (!row.startsWith("#") && field.length == 2 && ip.startsWith(field[0])) {
                return field[1];
            }
        }
        return "--";
    }

    private static void serve(HttpExchange exchange, Path campaigns) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("hub <- GET " + exchange.getRequestURI());
        int status = 200;
        byte[] body;
        if (pageEvents.containsKey(path)) {
            String player = player(exchange.getRequestURI().getRawQuery());
            SocketIOClient client = player == null ? null : askers.get(player);
            if (client == null) {
                status = 404;
                body = "No ad was asked for that player.\n".getBytes(StandardCharsets.UTF_8);
            } else {
                send(client, pageEvents.get(path), player);
                body = ("Thank you, " + player + ".\n").getBytes(StandardCharsets.UTF_8);
            }
        } else if (path.equals("/admaps/campaigns.json")) {
            body = Files.readAllBytes(campaigns);
        } else if (path.startsWith("/img/")) {
            body = placeholder(path);
        } else {
            status = 404;
            body = "Not found.\n".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String player(String query) throws IOException {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("player=")) {
                return URLDecoder.decode(pair.substring(7), "UTF-8");
            }
        }
        return null;
    }

    /** A blank PNG of one colour, taken from its name, so that different images differ. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, 128, 128);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
