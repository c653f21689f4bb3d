// Starts the stand-ins for the outside services the plug-in calls and takes their console lines; the host server calls both by reflection.
package standin.services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import standin.services.ai.OpenRouterStandIn;
import standin.services.discord.DiscordConsole;
import standin.services.discord.DiscordStandIn;
import standin.services.image.HuggingFaceStandIn;
import standin.services.ipapi.IpApiStandIn;
import standin.services.updates.UpdateStandIn;
import standin.services.webmonitor.WebMonitorStandIn;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The start command points the services' host names at 127.0.0.1 (a JVM hosts file) and trusts
 * the certificate of the key store named by javax.net.ssl.keyStore; here the stand-ins listen on
 * 127.0.0.1 443 (https) and 80 (http), and the Discord gateway on 127.0.0.2 443 (gateway.discord.gg),
 * all in the server's JVM.
 */
public final class Services {

    private static final String LOOPBACK = "127.0.0.1";
    /** JDA connects to wss://gateway.discord.gg/ on 443, which the https server holds on 127.0.0.1. */
    private static final String GATEWAY_LOOPBACK = "127.0.0.2";

    private static DiscordConsole discord;

    private Services() {}

    public static synchronized void start(Path runDir) {
        try {
            Map<String, HttpHandler> http = new LinkedHashMap<>();
            http.put("ip-api.com", new IpApiStandIn());
            serve(HttpServer.create(new InetSocketAddress(LOOPBACK, 80), 64), http);
            if (System.getProperty("javax.net.ssl.keyStore") == null) {
                System.out.println("[Services] stand-ins listening: http ip-api.com; javax.net.ssl.keyStore is not set,"
                    + " so the https ones (Discord …) stay off.");
                return;
            }
            SSLContext ssl = SSLContext.getDefault();
            Map<String, HttpHandler> https = new LinkedHashMap<>();
            DiscordStandIn state = new DiscordStandIn(System.out);
            String gatewayUrl = "wss://gateway.discord.gg";
            https.put("discord.com", state.start(new InetSocketAddress(GATEWAY_LOOPBACK, 443), ssl, gatewayUrl));
            discord = new DiscordConsole(state);
            UpdateStandIn updates = new UpdateStandIn();
            https.put("api.modrinth.com", updates.modrinth());
            https.put("builtbybit.com", updates.builtByBit());
            https.put("openrouter.ai", new OpenRouterStandIn());
            https.put("api-inference.huggingface.co", new HuggingFaceStandIn());
            https.put("webmonitor.example", new WebMonitorStandIn("webmonitor.example"));

            HttpsServer secure = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 64);
            secure.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(secure, https);
            System.out.println("[Services] stand-ins listening: http ip-api.com; https " + String.join(", ", https.keySet())
                + "; Discord gateway " + gatewayUrl);
        } catch (Exception e) {
            System.out.println("[Services] could not start the outside-service stand-ins: " + e);
        }
    }

    /** Console lines for the stand-ins: those starting with "discord ". */
    public static boolean handle(String line) {
        if (!line.trim().toLowerCase(Locale.ROOT).startsWith("discord")) return false;
        if (discord == null) {
            System.out.println("[Discord] the Discord stand-in is not running.");
            return true;
        }
        return discord.handle(line);
    }

    /** One server for several host names: each request goes to the handler of its Host header. */
    private static void serve(HttpServer server, Map<String, HttpHandler> byHost) {
        server.createContext("/", (HttpExchange ex) -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler h = byHost.get(host);
            if (h == null) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            try {
                h.handle(ex);
            } catch (IOException | RuntimeException e) {
                System.out.println("[Services] " + host + ex.getRequestURI() + " failed: " + e);
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-service");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }
}
