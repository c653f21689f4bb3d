package dev.telrolio.staffmoderation.utils;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.managers.DiscordManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;

/**
 * Resolves real-time timezone for a player based on their current IP address.
 *
 * Uses ip-api.com to get a timezone like "America/New_York". Results are
 * cached in memory per IP for the lifetime of the server.
 *
 * If the IP is missing, private or the lookup fails, falls back to the
 * configured default timezone ("UTC" unless configured otherwise).
 *
 * Config (discord config, settings section):
 *   link-log-timezone: UTC   # fallback timezone
 *
 * Thread safety: lookups run on a caller-provided thread. resolveZone() does
 * a synchronous network call — callers should run it OFF the main server thread.
 */
public class GeoTimeUtil {

    /**
     * One client is shared by all lookups. Together with the 4s request timeout, it limits how
     * long an uncached lookup blocks its caller.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .build();

    // Minimal JSON field extraction — avoid pulling in a parser for one field.
    private static final Pattern TIMEZONE_FIELD = Pattern.compile("\"timezone\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern STATUS_FIELD   = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");

    private static final Map<String, String> ZONE_CACHE = new ConcurrentHashMap<>();

    private GeoTimeUtil() {}

    /**
     * Resolve the player's current timezone by looking up their IP. Blocking —
     * call from an async thread, NOT the main server thread.
     *
     * Returns a valid ZoneId. Never null. Falls back to the configured default
     * on any failure (network error, private IP, unsuccessful lookup, etc).
     */
    public static ZoneId resolveZone(StaffModeration plugin, Player player) {
        String ip = ipOf(player);
        return resolveZone(plugin, ip);
    }

    public static ZoneId resolveZone(StaffModeration plugin, String ip) {
        String fallbackName = defaultZoneName(plugin);

        // These addresses skip both the cache and the network call.
        if (ip == null || ip.isBlank() || isPrivateOrLoopback(ip)) {
            return safeZone(fallbackName);
        }

        String cached = ZONE_CACHE.get(ip);
        if (cached != null) return safeZone(cached);

        try {
            // Only request the fields we need.
            URI uri = URI.create("http://ip-api.com/json/" + ip + "?fields=status,timezone");
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(uri)
                    .timeout(Duration.ofSeconds(4))
                    .GET()
                    .build();
            HttpResponse<String> resp = CLIENT.send(req, HttpResponse.BodyHandlers.ofString());
            String body = resp.body();

            Matcher status = STATUS_FIELD.matcher(body);
            // A missing status, or any value other than "success", returns the fallback without
            // caching anything.
            if (!status.find() || !"success".equalsIgnoreCase(status.group(1))) {
                return safeZone(fallbackName);
            }
            Matcher tz = TIMEZONE_FIELD.matcher(body);
            if (tz.find()) {
                String zoneName = tz.group(1);
                // Only names from a successful lookup are cached. A failure is not cached, so that
                // IP is queried again next time. The raw name is stored and checked by safeZone on
                // every read.
                ZONE_CACHE.put(ip, zoneName);
                return safeZone(zoneName);
            }
        } catch (Exception e) {
            // Logged at fine level with the address masked. Execution then falls through to the
            // fallback.
            plugin.getLogger().fine("[GeoTimeUtil] Timezone lookup failed for IP " + maskIp(ip) + ": " + e.getMessage());
        }
        return safeZone(fallbackName);
    }

    /**
     * Formats the current time in the player's resolved timezone with the given
     * formatter, followed by the zone id in parentheses.
     */
    public static String formatNowForPlayer(StaffModeration plugin, Player player,
                                            DateTimeFormatter fmt) {
        ZoneId zone = resolveZone(plugin, player);
        return ZonedDateTime.now(zone).format(fmt) + " (" + zone.getId() + ")";
    }

    public static String formatNowForIp(StaffModeration plugin, String ip,
                                        DateTimeFormatter fmt) {
        ZoneId zone = resolveZone(plugin, ip);
        return ZonedDateTime.now(zone).format(fmt) + " (" + zone.getId() + ")";
    }

    private static String defaultZoneName(StaffModeration plugin) {
        try {
            DiscordManager dm = plugin.getDiscordManager();
            if (dm == null || dm.getDiscordConfig() == null) return "UTC";
            return dm.getDiscordConfig().getString("settings.link-log-timezone", "UTC");
        } catch (Exception e) {
            return "UTC";
        }
    }

    private static ZoneId safeZone(String name) {
        try {
            return ZoneId.of(name);
        } catch (Exception e) {
            // Reached when even the configured default is not a valid zone id.
            return ZoneId.of("UTC");
        }
    }

    private static String ipOf(Player player) {
        if (player == null || player.getAddress() == null) return null;
        return player.getAddress().getAddress().getHostAddress();
    }

    private static boolean isPrivateOrLoopback(String ip) {
        // Both IPv6 loopback spellings are listed because getHostAddress gives the long form
        // "0:0:0:0:0:0:0:1".
        if (ip.equals("127.0.0.1") || ip.equals("0:0:0:0:0:0:0:1") || ip.equals("::1")) return true;
        if (ip.startsWith("10.") || ip.startsWith("192.168.")) return true;
        // 172.16.0.0 - 172.31.255.255
        if (ip.startsWith("172.16.") || ip.startsWith("172.17.") || ip.startsWith("172.18.")
                || ip.startsWith("172.19.") || ip.matches("172\\.2\\d\\..*") || ip.startsWith("172.30.")
                || ip.startsWith("172.31.")) return true;
        return false;
    }

    private static String maskIp(String ip) {
        // Mask the last octet in logs.
        int lastDot = ip.lastIndexOf('.');
        if (lastDot > 0) return ip.substring(0, lastDot) + ".xxx";
        return "***";
    }
}
