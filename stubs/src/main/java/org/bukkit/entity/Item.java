// Stand-in for the Bukkit API's Item, a dropped item entity (no Minecraft server is served)
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();
    int getPickupDelay();
}
