// Stand-in server's inventory view (Bukkit's InventoryView): the open inventory over the player's own, raw slots top first
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class SView implements InventoryView {

    private final Inventory top;
    private final Inventory bottom;
    private final SPlayer player;
    private final String title;

    SView(Inventory top, Inventory bottom, SPlayer player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }

    @Override
    public ItemStack getItem(int rawSlot) {
        // No check for raw slot -999 or -1 here, unlike Bukkit, which returns null for those
        // outside-window slots.
        if (rawSlot < top.getSize()) return top.getItem(rawSlot);
        int i = rawSlot - top.getSize();
        return bottom.getItem(i < 27 ? i + 9 : i - 27);
    }

    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }

    @Override
    public void close() {
        player.closeInventory();
    }
}
