package dev.telrolio.staffmoderation.gui;

import dev.telrolio.staffmoderation.StaffModeration;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player's inventory laid out in a 54-slot screen. GUIListener locks raw slots 0, 5, 6, 8 and
 * 45-53, so the target's items sit only in the other slots:
 * top row 1-4 armour (helmet to boots) and 7 off-hand, rows 9-35 the main inventory, 36-44 the
 * hotbar; 49 goes back to the manage screen.
 */
public class InvSeeGUI {

    private static final String TITLE_PREFIX = "§8ɪɴᴠsᴇᴇ » ";

    private InvSeeGUI() {}

    public static void open(StaffModeration plugin, Player staff, Player target) {
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_PREFIX + target.getName());
        PlayerInventory source = target.getInventory();

        for (int slot = 0; slot < 54; slot++) {
            int playerSlot = toPlayerSlot(slot);
            if (playerSlot >= 0) {
                ItemStack item = source.getItem(playerSlot);
                // A copy, so nothing reaches the target until InvSeeManager writes it back.
                if (item != null) inv.setItem(slot, item.clone());
            } else {
                inv.setItem(slot, StaffGUI.buildFiller(StaffGUI.FILLER_MAT));
            }
        }
        inv.setItem(49, StaffGUI.buildItem(plugin, Material.ARROW, "&#34e8eb« Back",
                Arrays.asList("&7Return to the manage menu of &f" + target.getName())));

        staff.openInventory(inv);
    }

    /**
     * The Bukkit PlayerInventory index shown at a screen slot, or -1 for a locked slot.
     * PlayerInventory counts 0-8 hotbar, 9-35 main, 36-39 boots to helmet, 40 off-hand.
     */
    public static int toPlayerSlot(int guiSlot) {
        if (guiSlot >= 1 && guiSlot <= 4) return 40 - guiSlot;
        if (guiSlot == 7) return 40;
        if (guiSlot >= 9 && guiSlot <= 35) return guiSlot;
        if (guiSlot >= 36 && guiSlot <= 44) return guiSlot - 36;
        return -1;
    }
}
