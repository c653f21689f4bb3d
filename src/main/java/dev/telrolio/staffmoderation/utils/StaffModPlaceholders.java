/*
 * Exposes a player's staff tier to PlaceholderAPI under the "staffmod" identifier. onRequest reads
 * the tier from the plugin's tier manager and returns it plain for "tier", or prefixed with a hex
 * color from tierHex for "tier_color".
 */
package dev.telrolio.staffmoderation.utils;

import dev.telrolio.staffmoderation.StaffModeration;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class StaffModPlaceholders extends PlaceholderExpansion {

    private final StaffModeration plugin;

    public StaffModPlaceholders(StaffModeration plugin) {
        this.plugin = plugin;
    }

    @Override public @NotNull String getIdentifier() { return "staffmod"; }
    @Override public @NotNull String getAuthor()     { return "PluginAuthor"; }
    @Override public @NotNull String getVersion()    { return plugin.getDescription().getVersion(); }

    /**
     * Returning true keeps this expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A missing player renders as blank text instead of an unknown placeholder.
        if (player == null) return "";

        // Parameters match ignoring case, so "TIER" behaves like "tier".
        if (params.equalsIgnoreCase("tier")) {
            return plugin.getTierManager().getTier(player.getUniqueId());
        }
        if (params.equalsIgnoreCase("tier_color")) {
            String t = plugin.getTierManager().getTier(player.getUniqueId());
            String hex = tierHex(t);
            // Example: tier "LT3" gives "&#00A4FCLT3". Tiers without a color are returned
            // unchanged.
            return hex != null ? "&#" + hex + t : t;
        }

        // Null marks the parameter as unknown, so PlaceholderAPI leaves the placeholder text as it
        // is.
        return null;
    }

    private String tierHex(String t) {
        // Every LT/HT tier uses the same blue; anything else gets no color.
        return switch (t.toUpperCase()) {
            case "LT1", "LT2", "LT3", "LT4", "LT5",
                 "HT1", "HT2", "HT3", "HT4", "HT5" -> "00A4FC";
            default   -> null;
        };
    }
}
