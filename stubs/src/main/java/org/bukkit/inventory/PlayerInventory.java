// Stand-in for the Bukkit API's PlayerInventory (no Minecraft server is served): slots 0-35 storage (0-8 hotbar), 36-39 armour, 40 off hand
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    int getHeldItemSlot();
    @Override
    HumanEntity getHolder();
}
