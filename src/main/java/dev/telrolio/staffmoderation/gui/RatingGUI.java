/*
 * Builds the one-row, 9-slot rating chest: every slot gets a gray pane filler, then the five star
 * items are placed in slots 2 to 6, where index i carries rating i + 1. RatingChatListener matches
 * the colored TITLE against the open view and maps a clicked raw slot back through STAR_SLOTS.
 * Changing the title or reordering the slots therefore changes which rating a click records.
 */
package dev.telrolio.staffmoderation.gui;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * "Rate the Server" GUI — a 5-star chest picker.
 */
public class RatingGUI {

    public static final String TITLE = "&#eb34c9&lRate the Server";
    // Slots for 5 star options
    public static final int[] STAR_SLOTS = new int[]{2, 3, 4, 5, 6};

    /**
     * Static helpers only; no instances.
     */
    private RatingGUI() {}

    public static void open(StaffModeration plugin, Player player) {
        Inventory inv = Bukkit.createInventory(null, 9,
            plugin.getMessageManager().color(TITLE));

        // Fills every slot first; the star loop then overwrites slots 2 to 6.
        for (int i = 0; i < 9; i++) inv.setItem(i, StaffGUI.buildFiller(Material.GRAY_STAINED_GLASS_PANE));

        for (int i = 0; i < STAR_SLOTS.length; i++) {
            int rating = i + 1;
            StringBuilder stars = new StringBuilder();
            // Appends one star character per point, so rating 3 gets three stars.
            for (int s = 0; s < rating; s++) stars.append("\u2b50");
            inv.setItem(STAR_SLOTS[i], StaffGUI.buildItem(plugin, Material.NETHER_STAR,
                "&#eb34c9&l" + rating + " Star" + (rating == 1 ? "" : "s") + " &7" + stars,
                Arrays.asList(
                    "&7",
                    "&7Click to rate the server",
                    "&7" + rating + " out of 5 stars.",
                    "&7")));
        }

        player.openInventory(inv);
    }
}
