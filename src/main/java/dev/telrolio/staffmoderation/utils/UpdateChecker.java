/*
 * Polls for newer plugin releases and tells operators and Discord when one appears.
 * checkForUpdates puts runScheduledCheck on an async timer. That task and the on-demand checkNow
 * both call fetchLatestVersionInfo, which scrapes the BuiltByBit resource page and falls back to
 * the Modrinth versions API, then compare the result with the installed version through isNewer. A
 * newer result is stored in volatile fields that the getters, notify and buildUpdateComponent
 * read, while chat and Discord notices are handed to runGlobal. lastNotifiedDiscordVersion stops
 * repeated polls from pushing the same version to Discord again.
 */
package dev.telrolio.staffmoderation.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UpdateChecker {

    private static final String BUILTBYBIT_RESOURCE_ID = "114953";
    private static final String BUILTBYBIT_PAGE_URL = "https://builtbybit.com/resources/staffmoderation." + BUILTBYBIT_RESOURCE_ID + "/";
    /**
     * Captures the dotted number after "StaffModeration v", case-insensitively, and needs at least
     * two parts: "StaffModeration v2.4.1" yields "2.4.1", while "v3" alone does not match.
     */
    private static final Pattern BUILTBYBIT_VERSION_PATTERN = Pattern.compile("StaffModeration\\s+v(\\d+(?:\\.\\d+)+)", Pattern.CASE_INSENSITIVE);

    private static final String MODRINTH_PROJECT_SLUG = "staffmoderation";
    public static final String MODRINTH_PAGE_URL = "https://modrinth.com/plugin/" + MODRINTH_PROJECT_SLUG;
    private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_SLUG + "/version";

    private final StaffModeration plugin;
    /**
     * These fields are volatile because the async check thread writes them and the server thread
     * reads them through notify and the getters.
     */
    private volatile boolean updateAvailable = false;
    private volatile String latestVersion = null;
    private volatile String latestChangelog = null;
    private volatile String latestVersionType = null;
    private volatile String latestGameVersions = null;
    /**
     * Starts at the BuiltByBit page so that buildUpdateComponent has a click target even before
     * any check has stored a page.
     */
    private volatile String latestPageUrl = BUILTBYBIT_PAGE_URL;

    /**
     * BuiltByBit results fill only the version, type, source and page, leaving changelog and
     * gameVersions null; Modrinth results can fill all six.
     */
    private record VersionInfo(String versionNumber, String changelog, String versionType, String gameVersions, String source, String pageUrl) {}

    public UpdateChecker(StaffModeration plugin) {
        this.plugin = plugin;
    }

    public void checkForUpdates() {
        plugin.getLogger().info("[StaffModeration] v" + plugin.getDescription().getVersion() + " by ExampleDev");

        // When checks are disabled no timer is scheduled, so only checkNow can later set the
        // update state.
        if (!plugin.getConfig().getBoolean("settings.check-updates", true)) return;

        int intervalMins = plugin.getConfig().getInt("settings.check-updates-interval-minutes", 60);
        // Values below 1 fall back to 60. At 20 ticks per second, 60 minutes gives 60 × 60 × 20 =
        // 72000 ticks between checks.
        if (intervalMins < 1) intervalMins = 60;
        long intervalTicks = intervalMins * 60L * 20L;

        // First check after 600 ticks, then repeated every configured interval.
        plugin.getScheduler().runAsyncTimer(this::runScheduledCheck, 600L, intervalTicks);
    }

    /**
     * Runs on the async timer thread, so the blocking HTTP calls in fetchLatestVersionInfo do not
     * stall the server.
     */
    private void runScheduledCheck() {
        try {
            VersionInfo info = fetchLatestVersionInfo();
            if (info == null || info.versionNumber() == null) {
                plugin.getLogger().warning("[UpdateChecker] Could not reach BuiltByBit or Modrinth for version info on scheduled check.");
                return;
            }

            String newVersion = info.versionNumber();
            String installed = plugin.getDescription().getVersion();
            String pageUrl = info.pageUrl() != null ? info.pageUrl() : BUILTBYBIT_PAGE_URL;

            // Only a strictly newer remote version changes state. An equal or older one falls
            // through to the reset branch.
            if (isNewer(newVersion, installed)) {
                updateAvailable = true;
                latestVersion = newVersion;
                latestChangelog = info.changelog();
                latestVersionType = info.versionType();
                latestGameVersions = info.gameVersions();
                latestPageUrl = pageUrl;
                // Skip Discord if this exact (or a newer) version was already announced there.
                boolean alreadyNotifiedDiscord = lastNotifiedDiscordVersion != null && !isNewer(newVersion, lastNotifiedDiscordVersion);
                plugin.getLogger().warning("A new " + labelFor(info.versionType()) + " version of StaffModeration is available: v" + newVersion
                        + " (currently running v" + installed + ", via " + info.source() + "). Get it at " + pageUrl);

                // Player messages and the Discord push run through runGlobal.
                // lastNotifiedDiscordVersion is set only when delivery reports success, so a
                // failed push is tried again on the next interval.
                plugin.getScheduler().runGlobal(() -> {
                    notifyOnlineOps(installed, newVersion);
                    if (!alreadyNotifiedDiscord) {
                        if (notifyDiscord(newVersion, info.changelog(), pageUrl, info.versionType(), info.gameVersions())) {
                            lastNotifiedDiscordVersion = newVersion;
                        } else {
                            plugin.getLogger().warning("[UpdateChecker] Discord notice for v" + newVersion
                                    + " could not be delivered (bot not connected and no webhook configured) -- will retry next interval.");
                        }
                    }
                });
            } else if (updateAvailable) {
                // An update was previously reported but the installed version is now up to date.
                plugin.getLogger().info("[UpdateChecker] Now running the latest known version (v" + installed + "). Resetting update-available state.");
                // Clearing the Discord marker lets any version that later counts as newer be
                // announced again.
                updateAvailable = false;
                lastNotifiedDiscordVersion = null;
            }
        } catch (Exception e) {
            // The exception is caught so that it does not escape the timer task. Only its message
            // is logged.
            plugin.getLogger().warning("[UpdateChecker] Failed to check for updates: " + e.getMessage());
        }
    }

    /**
     * Stays silent unless an earlier check stored a newer version. It pairs that stored version
     * with the currently installed one.
     */
    public void notify(CommandSender sender) {
        if (!updateAvailable || latestVersion == null) return;
        String current = plugin.getDescription().getVersion();
        sender.spigot().sendMessage(buildUpdateComponent(current, latestVersion));
    }

    public void checkNow(CommandSender sender) {
        String current = plugin.getDescription().getVersion();
        sender.sendMessage(colorOrPlain("&8[&bStaffModeration&8] &7Checking BuiltByBit for updates..."));
        // The fetch runs off the server thread. Every reply to the sender goes back through
        // runGlobal.
        plugin.getScheduler().runAsync(() -> {
            VersionInfo info = fetchLatestVersionInfo();
            if (info == null || info.versionNumber() == null) {
                plugin.getScheduler().runGlobal(() -> sender.sendMessage(colorOrPlain("&8[&bStaffModeration&8] &cCouldn't reach BuiltByBit or Modrinth right now. Try again later.")));
                return;
            }

            String newVersion = info.versionNumber();
            String pageUrl = info.pageUrl() != null ? info.pageUrl() : BUILTBYBIT_PAGE_URL;
            boolean newer = isNewer(newVersion, current);
            // Computed on the async thread from the shared marker before the hand-off. The state
            // fields are written only when the result is newer, so buildUpdateComponent's click
            // URL already points at the new page.
            boolean alreadyNotifiedDiscord = lastNotifiedDiscordVersion != null && !isNewer(newVersion, lastNotifiedDiscordVersion);
            if (newer) {
                updateAvailable = true;
                latestVersion = newVersion;
                latestChangelog = info.changelog();
                latestVersionType = info.versionType();
                latestGameVersions = info.gameVersions();
                latestPageUrl = pageUrl;
            }

            plugin.getScheduler().runGlobal(() -> {
                if (newer) {
                    sender.sendMessage(colorOrPlain("&8[&bStaffModeration&8] &aUpdate available&8 (&f" + labelFor(info.versionType()) + "&8)&8: &fv" + current + " &7→ &av" + newVersion));
                    // Players get the clickable component; console and other senders get the page
                    // URL as plain text.
                    if (sender instanceof Player) {
                        sender.spigot().sendMessage(buildUpdateComponent(current, newVersion));
                    } else {
                        sender.sendMessage(colorOrPlain("&7Get it at &b" + pageUrl));
                    }
                    if (!alreadyNotifiedDiscord) {
                        // Unlike the scheduled path, a failed Discord push here is not logged. The
                        // marker simply stays unset.
                        if (notifyDiscord(newVersion, info.changelog(), pageUrl, info.versionType(), info.gameVersions())) {
                            lastNotifiedDiscordVersion = newVersion;
                        }
                    }
                } else {
                    sender.sendMessage(colorOrPlain("&8[&bStaffModeration&8] &aYou are running the latest version &8(&fv" + current + "&8)&a."));
                }
            });
        });
    }

    private String colorOrPlain(String msg) {
        // Uses the plugin's message manager when it exists and otherwise translates only '&'
        // colour codes.
        return plugin.getMessageManager() != null ? plugin.getMessageManager().color(msg) : ChatColor.translateAlternateColorCodes('&', msg);
    }

    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getLatestVersion()   { return latestVersion; }
    public String getLatestChangelog() { return latestChangelog; }
    public String getLatestVersionType() { return latestVersionType; }
    public String getLatestGameVersions() { return latestGameVersions; }
    public String getLatestPageUrl() { return latestPageUrl; }

    /**
     * Normalises the type for display: "BETA" becomes "beta", while null, blank or unknown values
     * such as "snapshot" become "release".
     */
    private String labelFor(String versionType) {
        if (versionType == null || versionType.isBlank()) return "release";
        String lower = versionType.toLowerCase();
        return lower.equals("beta") || lower.equals("alpha") || lower.equals("release") ? lower : "release";
    }

    // Last version successfully pushed to Discord, so repeated polls don't re-announce it.
    private volatile String lastNotifiedDiscordVersion = null;

    /**
     * Returns true only when a Discord manager exists and reports the embed as sent. Exceptions
     * become false, which callers treat as "retry later".
     */
    private boolean notifyDiscord(String newVersion, String changelog, String pageUrl, String versionType, String gameVersions) {
        try {
            if (plugin.getDiscordManager() == null) return false;
            return plugin.getDiscordManager().sendUpdateAvailableEmbed(newVersion, changelog, pageUrl, versionType, gameVersions);
        } catch (Exception e) {
            plugin.getLogger().warning("[UpdateChecker] Failed to send Discord update notice: " + e.getMessage());
            return false;
        }
    }

    private void notifyOnlineOps(String current, String newVersion) {
        // One component is built and shared by every recipient in the loop.
        TextComponent component = buildUpdateComponent(current, newVersion);
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Only operators or holders of staffmod.admin receive the notice.
            if (!player.isOp() && !player.hasPermission("staffmod.admin")) continue;
            player.spigot().sendMessage(component);
        }
    }

    private TextComponent buildUpdateComponent(String current, String newVersion) {
        // The configured text may contain %ver% for the installed version and %new_ver% for the
        // new one.
        String raw = plugin.getConfig().getString("settings.update-message",
                "&#00A4FC&lYou are currently using v%ver% please update it to v%new_ver%");
        raw = raw.replace("%ver%", current).replace("%new_ver%", newVersion);
        String colored = plugin.getMessageManager() != null ? plugin.getMessageManager().color(raw) : ChatColor.translateAlternateColorCodes('&', raw);

        TextComponent component = new TextComponent(colored);
        // The click target is the latestPageUrl field, not a parameter, so it reflects the most
        // recently stored result.
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, latestPageUrl));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{
                new Text(ChatColor.translateAlternateColorCodes('&', "&7Click to open the StaffModeration page"))
        }));
        return component;
    }

    /**
     * BuiltByBit is tried first. Modrinth is queried only when the scrape returns null.
     */
    private VersionInfo fetchLatestVersionInfo() {
        VersionInfo fromBuiltByBit = fetchFromBuiltByBit();
        if (fromBuiltByBit != null) return fromBuiltByBit;

        plugin.getLogger().fine("[UpdateChecker] BuiltByBit check failed or returned nothing usable, falling back to Modrinth.");
        return fetchFromModrinth();
    }

    private VersionInfo fetchFromBuiltByBit() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(BUILTBYBIT_PAGE_URL).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; StaffModerationUpdateChecker/1.0; +" + BUILTBYBIT_PAGE_URL + ")");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            // Any status other than 200 returns null, which sends fetchLatestVersionInfo on to
            // Modrinth.
            if (conn.getResponseCode() != 200) return null;

            StringBuilder sb = new StringBuilder();
            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int read;
                // The length check runs before each read, so the body can exceed 200000 characters
                // by up to one 4096-character buffer.
                while (sb.length() < 200_000 && (read = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, read);
                }
            }

            String body = sb.toString();
            Matcher matcher = BUILTBYBIT_VERSION_PATTERN.matcher(body);
            // The first match in the page wins; with no match the caller falls back to Modrinth.
            if (!matcher.find()) return null;
            String version = matcher.group(1);
            // The scrape cannot tell a release type, so it always reports "release".
            return new VersionInfo(version, null, "release", null, "BuiltByBit", BUILTBYBIT_PAGE_URL);
        } catch (Exception e) {
            plugin.getLogger().fine("[UpdateChecker] BuiltByBit check failed: " + e.getMessage());
            return null;
        }
    }

    private VersionInfo fetchFromModrinth() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(MODRINTH_API_URL).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "ExampleDev/StaffModeration (" + MODRINTH_PAGE_URL + ")");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() != 200) return null;

            try (InputStreamReader reader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                if (!root.isJsonArray()) return null;
                JsonArray versions = root.getAsJsonArray();
                if (versions.isEmpty()) return null;
                // Treats the first element of the API's array as the latest version.
                JsonObject latestVersion = versions.get(0).getAsJsonObject();
                String versionNumber = latestVersion.has("version_number") ? latestVersion.get("version_number").getAsString() : null;
                if (versionNumber == null) return null;
                // A leading "v" is stripped so that "v1.2" compares as "1.2".
                versionNumber = versionNumber.replaceFirst("^v", "");
                String changelog = latestVersion.has("changelog") && !latestVersion.get("changelog").isJsonNull() ? latestVersion.get("changelog").getAsString() : null;
                // A missing or JSON-null version_type defaults to "release".
                String versionType = latestVersion.has("version_type") && !latestVersion.get("version_type").isJsonNull() ? latestVersion.get("version_type").getAsString() : "release";
                String gameVersions = null;
                if (latestVersion.has("game_versions") && latestVersion.get("game_versions").isJsonArray()) {
                    JsonArray gv = latestVersion.getAsJsonArray("game_versions");
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < gv.size(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(gv.get(i).getAsString());
                    }
                    // An empty game_versions array yields null rather than an empty string.
                    gameVersions = sb.length() > 0 ? sb.toString() : null;
                }
                return new VersionInfo(versionNumber, changelog, versionType, gameVersions, "Modrinth", MODRINTH_PAGE_URL);
            }
        } catch (Exception e) {
            plugin.getLogger().fine("[UpdateChecker] Modrinth check failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Compares dot-separated parts numerically and treats missing parts as 0. "1.10" against "1.9"
     * is newer because 10 > 9, while "1.2" against "1.2.0" is equal and returns false.
     */
    private boolean isNewer(String latest, String current) {
        String[] l = latest.split("\\.");
        String[] c = current.split("\\.");
        int len = Math.max(l.length, c.length);
        for (int i = 0; i < len; i++) {
            int lv = i < l.length ? parsePart(l[i]) : 0;
            int cv = i < c.length ? parsePart(c[i]) : 0;
            if (lv != cv) return lv > cv;
        }
        return false;
    }

    /**
     * Keeps only the leading digits of a part: "3-beta" gives 3, "rc1" gives 0, and a digit run
     * too large for int also gives 0.
     */
    private int parsePart(String part) {
        StringBuilder digits = new StringBuilder();
        for (char ch : part.toCharArray()) {
            if (Character.isDigit(ch)) digits.append(ch);
            else break;
        }
        if (digits.length() == 0) return 0;
        try { return Integer.parseInt(digits.toString()); }
        catch (NumberFormatException e) { return 0; }
    }
}
