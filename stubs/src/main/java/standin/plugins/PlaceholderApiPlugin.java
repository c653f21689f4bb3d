// Stand-in for the PlaceholderAPI plug-in (not served by any registry): registered expansions and `papi parse <player> <text>`
package standin.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiPlugin extends JavaPlugin {

    public static final String PLUGIN_YML = """
            name: PlaceholderAPI
            version: 2.11-standin
            main: standin.plugins.PlaceholderApiPlugin
            commands:
              papi:
                usage: /papi parse <player> <text>
                permission: placeholderapi.admin
            permissions:
              placeholderapi.admin:
                default: op
            """;

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");
    private static volatile PlaceholderApiPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        if (instance == this) instance = null;
    }

    public static boolean register(PlaceholderExpansion expansion) {
        PlaceholderApiPlugin papi = instance;
        if (papi == null) return false;
        papi.expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        papi.getLogger().info("Registered expansion " + expansion.getIdentifier() + " v" + expansion.getVersion());
        return true;
    }

    public static boolean isRegistered(PlaceholderExpansion expansion) {
        PlaceholderApiPlugin papi = instance;
        return papi != null && papi.expansions.get(expansion.getIdentifier().toLowerCase()) == expansion;
    }

    /** Replaces each %identifier_params% an expansion knows; unknown ones stay as they are. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) return false;
        // The player is always looked up by name; PlaceholderAPI's own parse command also accepts
        // me for the sender.
        OfflinePlayer player = Bukkit.getOfflinePlayer(args[1]);
        sender.sendMessage(setPlaceholders(player, String.join(" ", java.util.List.of(args).subList(2, args.length))));
        return true;
    }
}
