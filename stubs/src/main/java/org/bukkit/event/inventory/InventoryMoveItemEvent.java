// Stand-in for the Bukkit API's InventoryMoveItemEvent (no Minecraft server is served)
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryMoveItemEvent extends Event implements Cancellable {

    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private ItemStack itemStack;
    private final boolean didSourceInitiate;
    private boolean cancel;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack,
                                  Inventory destinationInventory, boolean didSourceInitiate) {
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
        this.didSourceInitiate = didSourceInitiate;
    }

    public Inventory getSource() { return sourceInventory; }
    public Inventory getDestination() { return destinationInventory; }
    public Inventory getInitiator() { return didSourceInitiate ? sourceInventory : destinationInventory; }
    /**
     * Returns and stores the stack itself, unlike Bukkit, which clones it both ways and rejects a
     * null stack.
     */
    public ItemStack getItem() { return itemStack; }
    public void setItem(ItemStack itemStack) { this.itemStack = itemStack; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
