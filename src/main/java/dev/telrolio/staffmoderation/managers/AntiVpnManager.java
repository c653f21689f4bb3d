/*
 * Decides whether an address may connect by asking ip-api.com for its status, country code, proxy
 * and hosting flags, then reducing the reply to a VpnResult whose allowed(failOpen) gives the
 * verdict. Settings come from cores/anti-vpn.yml, which load() copies from the bundled resource
 * when absent and then reads. The constructor calls load(), and each later load() also empties the
 * shared cache. check() blocks on the HTTP call for up to about four seconds to connect plus four
 * for the reply. Private and loopback addresses skip the lookup and are always allowed.
 */
package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class AntiVpnManager {

    private final StaffModeration plugin;
    private FileConfiguration config;

    /**
     * One client serves every lookup; its connect timeout pairs with the per-request timeout set
     * in check().
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4))
            .build();

    /**
     * Replies are read with these regexes rather than a JSON parser; each captures one field's
     * value, and a field that does not match keeps the default chosen in check().
     */
    private static final Pattern STATUS_FIELD = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern COUNTRY_FIELD = Pattern.compile("\"countryCode\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern PROXY_FIELD = Pattern.compile("\"proxy\"\\s*:\\s*(true|false)");
    private static final Pattern HOSTING_FIELD = Pattern.compile("\"hosting\"\\s*:\\s*(true|false)");

    /**
     * Static, so cached verdicts are shared by every instance. load() empties it, so a verdict never
     * outlives the blacklist and hosting settings it was made with. Only successful lookups are
     * stored, so failed ones are retried on the next check.
     */
    private static final Map<String, VpnResult> CACHE = new ConcurrentHashMap<>();

    public AntiVpnManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "cores/anti-vpn.yml");
        if (!file.exists()) plugin.saveResource("cores/anti-vpn.yml", false);
        this.config = YamlConfiguration.loadConfiguration(file);
        CACHE.clear();
    }

    /** Requires the premium anti-VPN feature AND anti-vpn.enabled. */
    public boolean isEnabled() {
        // Both conditions must hold, and the config key defaults to true, so with the premium
        // feature on the check runs unless it is switched off explicitly.
        return plugin.getPremiumManager().isAntiVpnEnabled()
                && config.getBoolean("anti-vpn.enabled", true);
    }

    public String getKickMessage() {
        return config.getString("anti-vpn.kick-message",
                "&#ff5555&l✖ &7VPN/Proxy connections are not allowed on this server.");
    }

    public String getCountryKickMessage() {
        return config.getString("anti-vpn.country-kick-message",
                "&#ff5555&l✖ &7Connections from your region are not allowed on this server.");
    }

    /**
     * Off by default, so a hosting address is then treated as a VPN only when the reply also flags
     * it as a proxy.
     */
    public boolean treatHostingAsVpn() {
        return config.getBoolean("anti-vpn.treat-hosting-as-vpn", false);
    }

    /**
     * Verdict of one lookup; the two check flags mean something only when lookupFailed is false.
     */
    public static final class VpnResult {
        public final boolean lookupFailed;
        public final boolean blacklistedCountry;
        public final boolean isVpnOrProxy;
        public VpnResult(boolean lookupFailed, boolean blacklistedCountry, boolean isVpnOrProxy) {
            this.lookupFailed = lookupFailed;
            this.blacklistedCountry = blacklistedCountry;
            this.isVpnOrProxy = isVpnOrProxy;
        }
        /** True if the connection should be allowed. On lookup failure, returns failOpen. */
        public boolean allowed(boolean failOpen) {
            // A failed lookup defers to failOpen before any flag is read, and a blacklisted
            // country denies even a non-VPN address. Example: (false, true, false) is denied, and
            // (true, true, true) with failOpen true is allowed.
            if (lookupFailed) return failOpen;
            if (blacklistedCountry) return false;
            return !isVpnOrProxy;
        }
    }

    /** Returns a cached result or performs a fresh blocking lookup. */
    public VpnResult check(String ip) {
        // Local addresses never reach the network and are not cached.
        if (isPrivateOrLoopback(ip)) return new VpnResult(false, false, false);

        VpnResult cached = CACHE.get(ip);
        if (cached != null) return cached;

        // Settings are read before the request, so the cached verdict matches the configuration in
        // force at lookup time.
        List<String> blacklist = config.getStringList("anti-vpn.country-blacklist");
        boolean treatHostingAsVpn = treatHostingAsVpn();

        try {
            // The fields parameter limits the reply to the four values parsed below.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create("http://ip-api.com/json/" + ip + "?fields=status,countryCode,proxy,hosting"))
                    .timeout(Duration.ofSeconds(4))
                    .GET()
                    .build();

            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            String body = response.body();

            Matcher statusMatcher = STATUS_FIELD.matcher(body);
            // A missing status or any value other than success counts as a failed lookup and is
            // not cached.
            if (!statusMatcher.find() || !"success".equalsIgnoreCase(statusMatcher.group(1))) {
                return new VpnResult(true, false, false);
            }

            // A missing country code stays empty, which isCountryBlacklisted treats as not
            // blacklisted.
            String countryCode = "";
            Matcher countryMatcher = COUNTRY_FIELD.matcher(body);
            if (countryMatcher.find()) countryCode = countryMatcher.group(1);

            boolean proxy = false;
            Matcher proxyMatcher = PROXY_FIELD.matcher(body);
            if (proxyMatcher.find()) proxy = Boolean.parseBoolean(proxyMatcher.group(1));

            boolean hosting = false;
            Matcher hostingMatcher = HOSTING_FIELD.matcher(body);
            if (hostingMatcher.find()) hosting = Boolean.parseBoolean(hostingMatcher.group(1));

            boolean blacklisted = isCountryBlacklisted(countryCode, blacklist);
            // Example: with proxy false and hosting true, the address counts as a VPN only when
            // treat-hosting-as-vpn is true.
            boolean vpnOrProxy = proxy || (treatHostingAsVpn && hosting);
            VpnResult result = new VpnResult(false, blacklisted, vpnOrProxy);
            CACHE.put(ip, result);
            return result;
        } catch (Exception e) {
            plugin.getLogger().fine("[AntiVpnManager] Lookup failed for IP: " + e.getMessage());
            return new VpnResult(true, false, false);
        }
    }

    /**
     * Defaults to true, so players are let in when the lookup fails unless this is set to false;
     * callers pass it to VpnResult.allowed.
     */
    public boolean isFailOpen() {
        return config.getBoolean("anti-vpn.fail-open-on-lookup-error", true);
    }

    private boolean isCountryBlacklisted(String country, List<String> blacklist) {
        if (country == null || country.isBlank()) return false;
        // UK is mapped to GB on both sides and both are upper-cased, so config "uk" and a reply of
        // "GB" both become "GB" and match.
        String needle = country.equalsIgnoreCase("UK") ? "GB" : country.toUpperCase();
        for (String entry : blacklist) {
            if (entry == null) continue;
            String norm = entry.equalsIgnoreCase("UK") ? "GB" : entry.toUpperCase();
            if (norm.equals(needle)) return true;
        }
        return false;
    }

    private boolean isPrivateOrLoopback(String ip) {
        return ip.equals("127.0.0.1")
                || ip.equals("0:0:0:0:0:0:0:1")
                || ip.equals("::1")
                || ip.startsWith("10.")
                || ip.startsWith("192.168.")
                || ip.startsWith("172.16.") || ip.startsWith("172.17.")
                || ip.startsWith("172.18.") || ip.startsWith("172.19.")
                // 172.20. through 172.29.
                || ip.matches("172\\.2\\d\\..*") || ip.startsWith("172.30.") || ip.startsWith("172.31.");
    }
}
