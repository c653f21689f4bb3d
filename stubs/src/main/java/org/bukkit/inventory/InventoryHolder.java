// Stand-in for the Bukkit API's InventoryHolder (no Minecraft server is served)
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
