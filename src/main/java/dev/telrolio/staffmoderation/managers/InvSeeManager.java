package dev.telrolio.staffmoderation.managers;

import dev.telrolio.staffmoderation.StaffModeration;
import dev.telrolio.staffmoderation.gui.InvSeeGUI;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Who is looking into whose inventory. Kept by UUID so a target who logs out is simply not
 * found, and edits made after that are dropped instead of written to a stale player object.
 */
public class InvSeeManager {

    private final StaffModeration plugin;
    // staff → inspected player
    private final Map<UUID, UUID> inspecting = new HashMap<>();
    // staff → what the screen showed at each player slot, as last written back
    private final Map<UUID, ItemStack[]> shown = new HashMap<>();

    public InvSeeManager(StaffModeration plugin) {
        this.plugin = plugin;
    }

    public void startInspecting(Player staff, Player target) {
        inspecting.put(staff.getUniqueId(), target.getUniqueId());
        ItemStack[] items = target.getInventory().getContents();
        for (int i = 0; i < items.length; i++) if (items[i] != null) items[i] = items[i].clone();
        shown.put(staff.getUniqueId(), items);
    }

    /** The inspected player, or null when there is none or they went offline. */
    public Player getTarget(Player staff) {
        UUID uuid = inspecting.get(staff.getUniqueId());
        return uuid != null ? Bukkit.getPlayer(uuid) : null;
    }

    /**
     * Writes the slots that staff changed on the inspection screen back into the target's
     * inventory; the others keep what the target has now, such as items picked up meanwhile.
     */
    public void syncToTarget(Player staff, Inventory view) {
        Player target = getTarget(staff);
        ItemStack[] before = shown.get(staff.getUniqueId());
        if (target == null || before == null) return;
        PlayerInventory inv = target.getInventory();
        for (int guiSlot = 0; guiSlot < view.getSize(); guiSlot++) {
            int playerSlot = InvSeeGUI.toPlayerSlot(guiSlot);
            if (playerSlot < 0) continue;
            ItemStack item = view.getItem(guiSlot);
            if (Objects.equals(item, before[playerSlot])) continue;
            before[playerSlot] = item == null ? null : item.clone();
            inv.setItem(playerSlot, item == null ? null : item.clone());
        }
    }

    public void stopInspecting(Player staff) {
        inspecting.remove(staff.getUniqueId());
        shown.remove(staff.getUniqueId());
    }
}
