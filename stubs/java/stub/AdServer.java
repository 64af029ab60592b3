// Stand-in for the ad server, not the real one. An ad request (/ad?pid=P&placement_type=T) gets the
// file P_T.json of the ads folder, with {server} put in place of this server's address, or
// {"code":204} when there is none; any other path (reports, stat) gets 200. Each request is printed.
// By itself: java stubs/java/stub/AdServer.java [port, default 8080] [ads folder, default stubs/ads]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    /** The path and query of each request received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public final String address;
    private final HttpServer server;

    public AdServer(int port, final File ads) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                URI uri = exchange.getRequestURI();
                System.out.println("ad server got: " + uri + " (User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent") + ")");
                received.add(uri.toString());
                byte[] body = new byte[0];
                if (uri.getPath().equals("/ad")) {
                    File file = new File(ads, param(uri, "pid") + "_" + param(uri, "placement_type") + ".json");
                    String json = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{\"code\":204}";
                    body = json.replace("{server}", address).getBytes(StandardCharsets.UTF_8);
                }
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
    }

    private static String param(URI uri, String name) {
        for (String pair : uri.getQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/ads"));
        System.out.println("ad server stand-in at " + server.address);
    }
}
