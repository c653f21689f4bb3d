// Stand-in for the Bukkit API's InventoryView (no Minecraft server is served): what a player has open, top over their own inventory
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    ItemStack getItem(int rawSlot);
    ItemStack getCursor();
    void setCursor(ItemStack item);
    void close();
}
