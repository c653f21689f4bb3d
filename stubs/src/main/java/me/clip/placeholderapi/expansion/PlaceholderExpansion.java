// Stand-in for PlaceholderAPI's PlaceholderExpansion (PlaceholderAPI is not served by any registry)
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;
import standin.plugins.PlaceholderApiPlugin;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The value of %identifier_params% for a player, or null when the placeholder is unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return PlaceholderApiPlugin.register(this);
    }

    public boolean isRegistered() {
        return PlaceholderApiPlugin.isRegistered(this);
    }
}
