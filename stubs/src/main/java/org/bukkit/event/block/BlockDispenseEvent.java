// Stand-in for the Bukkit API's BlockDispenseEvent (no Minecraft server is served)
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

public class BlockDispenseEvent extends CancellableBlockEvent {

    private ItemStack item;

    public BlockDispenseEvent(Block block, ItemStack dispensed) {
        super(block);
        this.item = dispensed;
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
}
