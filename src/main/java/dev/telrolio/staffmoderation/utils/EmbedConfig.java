/*
 * Reads Discord embed colours and texts from discord.yml and messages.yml in the plugin data
 * folder, and falls back to values the caller passes when a setting is unset or unusable. Each
 * lookup parses the file again from disk, so a changed file is seen on the next call, and each
 * call pays for one read and parse. of() pairs color() and msg() under one key name, and
 * withFooter() builds on of(). parseHex backs both colour lookups.
 */
package dev.telrolio.staffmoderation.utils;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.libs.jda.api.EmbedBuilder;

import java.awt.Color;
import java.io.File;
import java.time.Instant;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

// Keys used under messages.yml (embed-messages) and discord.yml (embed-colors).
public class EmbedConfig {

    /**
     * Each value is a key fragment for color(), msg() and of(), read as embed-colors.<key> in
     * discord.yml and embed-messages.<key>, or embed-messages.<key>.title and .footer, in
     * messages.yml.
     */
    public static final String KEY_LINK         = "link";
    public static final String KEY_UNLINK       = "unlink";
    public static final String KEY_DAILY        = "daily-reward";
    public static final String KEY_SYNCRANK     = "sync-rank";
    public static final String KEY_TIER         = "tier";
    public static final String KEY_SS           = "screenshare";
    public static final String KEY_CHATCODE     = "chat-code";
    public static final String KEY_ANNOUNCE     = "announce";
    public static final String KEY_STATUS       = "status";
    public static final String KEY_MAINTENANCE  = "maintenance";
    public static final String KEY_LINK_LOG     = "link-log";
    public static final String KEY_SUCCESS      = "success";
    public static final String KEY_ERROR        = "error";
    public static final String KEY_LICENSE      = "license";
    public static final String KEY_BALTOP       = "baltop";
    public static final String KEY_PLAYERINFO   = "playerinfo";
    public static final String KEY_KILLS        = "kills";
    public static final String KEY_DEATH        = "death";
    public static final String KEY_SUGGEST      = "suggest";
    public static final String KEY_MODERATION   = "moderation";
    public static final String KEY_MESSAGE      = "message";
    public static final String KEY_SERVERSTATS  = "serverstats";
    public static final String KEY_COINFLIP     = "coinflip";

    /**
     * Only static members, so instances are never needed.
     */
    private EmbedConfig() {}

    private static FileConfiguration getDiscord(StaffModeration plugin) {
        // Nothing is cached; every colour lookup parses the whole file anew.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "discord.yml"));
    }

    private static FileConfiguration getMessages(StaffModeration plugin) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    // Custom hex (#RRGGBB, or bare RRGGBB) from discord.yml embed-colors, falling back if unset or invalid.
    public static Color color(StaffModeration plugin, String key, Color fallback) {
        return parseHex(getDiscord(plugin).getString("embed-colors." + key, null), fallback);
    }

    // Parses "#RRGGBB" or bare "RRGGBB" into a Color, or returns fallback if invalid.
    public static Color parseHex(String hex, Color fallback) {
        // Null or blank text returns the fallback without trying to parse.
        if (hex == null || hex.isBlank()) return fallback;
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // "#34E8EB" becomes "34E8EB" and then 0x34E8EB; Color(int) keeps only the low 24 bits,
            // and text that is not base 16 or overflows int lands in the catch.
            return new Color(Integer.parseInt(h, 16));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Custom message from messages.yml embed-messages, with fallback. Auto-substitutes %server%.
    public static String msg(StaffModeration plugin, String key, String fallback) {
        String val = getMessages(plugin).getString("embed-messages." + key, null);
        // A configured blank string counts as unset, so the fallback is used.
        if (val == null || val.isBlank()) val = fallback;
        // The substitution runs after the fallback is chosen, so fallback texts may use %server%
        // too.
        return val.replace("%server%", plugin.getServerName());
    }

    // Convenience: msg() with one placeholder replaced.
    public static String msg(StaffModeration plugin, String key, String fallback,
                             String placeholder, String value) {
        // The extra placeholder is replaced after %server%, as plain text at every occurrence.
        return msg(plugin, key, fallback).replace(placeholder, value);
    }

    public static EmbedBuilder of(StaffModeration plugin, String key, Color fallbackColor, String fallbackTitle) {
        EmbedBuilder eb = new EmbedBuilder();
        eb.setColor(color(plugin, key, fallbackColor));
        // The title lives one level below the key, e.g. embed-messages.link.title for KEY_LINK.
        String title = msg(plugin, key + ".title", fallbackTitle);
        // Because msg() swaps a blank setting for the fallback, the title is left off only when
        // fallbackTitle is blank as well.
        if (!title.isBlank()) eb.setTitle(title);
        return eb;
    }

    // Like of() but also sets the configurable footer and a timestamp.
    public static EmbedBuilder withFooter(StaffModeration plugin, String key, Color fallbackColor, String fallbackTitle) {
        EmbedBuilder eb = of(plugin, key, fallbackColor, fallbackTitle);
        // The footer defaults to the server name, and the timestamp is the build time.
        eb.setFooter(msg(plugin, key + ".footer", plugin.getServerName()));
        eb.setTimestamp(Instant.now());
        return eb;
    }

    // Colour for a star rating (1-5) from discord.yml rating-colors, with a red-to-green fallback palette.
    public static Color ratingColor(StaffModeration plugin, int rating) {
        // Ratings are clamped first, so 0 reads rating-colors.1 and 9 reads rating-colors.5.
        int r = Math.max(1, Math.min(5, rating));
        String configured = getDiscord(plugin).getString("rating-colors." + r, null);
        Color defaultColor = switch (r) {
            case 1 -> new Color(0xE02020); // bright red
            case 2 -> new Color(0xE0691F); // orange
            case 3 -> new Color(0xE0C020); // yellow
            case 4 -> new Color(0xA8D13A); // light green
            // After clamping, only rating 5 reaches this branch.
            default -> new Color(0x34EB58); // green
        };
        return parseHex(configured, defaultColor);
    }

    /**
     * Fixed colours that no file can change; each call returns a new Color.
     */
    public static Color CYAN()   { return new Color(0x34E8EB); }
    public static Color GREEN()  { return new Color(0x34EB64); }
    public static Color RED()    { return new Color(0xC83C3C); }
    public static Color BLUE()   { return new Color(0x0066FF); }
    public static Color PURPLE() { return new Color(0x9400D3); }
    public static Color GREY()   { return new Color(0x787878); }
    public static Color ORANGE() { return new Color(0xFFAA00); }
}
