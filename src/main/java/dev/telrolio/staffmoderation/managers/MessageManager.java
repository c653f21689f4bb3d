package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Player-facing texts from messages.yml, with & and &#rrggbb colour codes.
 */
public class MessageManager {

    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");

    private final StaffModeration plugin;
    private FileConfiguration messages;

    public MessageManager(StaffModeration plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // The bundled default is copied only when the file is absent, so server edits are kept.
        if (!file.exists()) plugin.saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * An absent key gives a text containing "Missing", which VanishCommand checks for.
     */
    public String get(String key) {
        return color(raw(key));
    }

    /**
     * pairs alternate placeholder and value, e.g. ("%player%", name). Values are put in before
     * colouring, so colour codes in a value apply too.
     */
    public String format(String key, String... pairs) {
        String text = raw(key);
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return color(text);
    }

    /** The list as written, uncoloured; callers fill placeholders first. */
    public List<String> getRawList(String key) {
        return messages.getStringList(key);
    }

    public String color(String text) {
        if (text == null) return "";
        // &#rrggbb becomes §x§r§r§g§g§b§b, the form Spigot uses for hex colours.
        Matcher m = HEX.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            StringBuilder hex = new StringBuilder("\u00a7x");
            for (char c : m.group(1).toLowerCase().toCharArray()) hex.append('\u00a7').append(c);
            m.appendReplacement(sb, Matcher.quoteReplacement(hex.toString()));
        }
        m.appendTail(sb);
        return ChatColor.translateAlternateColorCodes('&', sb.toString());
    }

    private String raw(String key) {
        String value = messages.getString(key);
        return value != null ? value : "&cMissing message: " + key;
    }
}
