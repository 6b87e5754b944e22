// Stand-in for the two outside hosts that the app names, which cannot be had here: the IPTV
// provider (iptv-provider.example: xmltv.php answers an account of provider/accounts with the
// guide and refuses any other login, get.php answers that account's playlist, /logos/ the
// channels' logos) and the update server (updates.example: the files under updates/). The hosts
// file points both names at this machine. Run: java stubs/StubServer.java stubs [port, 80 by default]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    private static Path root;

    public static void main(String[] args) throws IOException {
        root = Paths.get(args.length > 0 ? args[0] : "stubs");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in server on port " + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        int status = 404;
        if (host.equals("iptv-provider.example") && (path.equals("/xmltv.php") || path.equals("/get.php"))) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String playlist = playlistOf(query.get("username"), query.get("password"));
            status = 401;
            if (playlist != null && path.equals("/xmltv.php"))
                body = guide();
            else if (playlist != null)
                body = Files.readAllBytes(root.resolve("provider").resolve(playlist));
        } else if ((host.equals("updates.example") || host.equals("iptv-provider.example") && path.startsWith("/logos/"))
                && !path.contains("..")) {
            Path file = root.resolve(host.equals("updates.example") ? "updates" : "provider").resolve(path.substring(1));
            if (Files.isRegularFile(file))
                body = Files.readAllBytes(file);
        }
        if (body != null)
            status = 200;
        exchange.sendResponseHeaders(status, body != null ? body.length : -1);
        if (body != null)
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        exchange.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** The playlist file of the account, from lines "username password playlist"; null when none matches. */
    private static String playlistOf(String username, String password) throws IOException {
        for (String line : Files.readAllLines(root.resolve("provider/accounts"))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3 && !line.startsWith("#") && fields[0].equals(username) && fields[1].equals(password))
                return fields[2];
        }
        return null;
    }

    /** The guide, its programmes laid on yesterday's, today's and tomorrow's dates (UTC). */
    private static byte[] guide() throws IOException {
        DateTimeFormatter day = DateTimeFormatter.BASIC_ISO_DATE;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return Files.readString(root.resolve("provider/guide.xml"))
                .replace("{yesterday}", today.minusDays(1).format(day)).replace("{today}", today.format(day))
                .replace("{tomorrow}", today.plusDays(1).format(day))
                .getBytes(StandardCharsets.UTF_8);
    }
}
