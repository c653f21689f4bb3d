// Stand-in for the Bukkit API's Inventory (no Minecraft server is served)
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    int firstEmpty();
    void clear();
    void clear(int index);
    List<HumanEntity> getViewers();
    InventoryHolder getHolder();
    Location getLocation();
}
