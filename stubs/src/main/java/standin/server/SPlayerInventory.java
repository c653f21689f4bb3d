// Stand-in server's player inventory (Bukkit's PlayerInventory): 0-35 storage with 0-8 the hotbar, 36-39 armour, 40 off hand
package standin.server;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class SPlayerInventory extends SInventory implements PlayerInventory {

    private final SPlayer owner;

    SPlayerInventory(SPlayer owner) {
        super(41, "Inventory", owner);
        this.owner = owner;
    }

    @Override protected int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }
    @Override public Location getLocation() { return owner.getLocation(); }
    @Override public synchronized ItemStack[] getArmorContents() { return Arrays.copyOfRange(items, 36, 40); }

    @Override
    public synchronized void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) setItem(36 + i, armor != null && i < armor.length ? armor[i] : null);
    }

    @Override public ItemStack getItemInMainHand() { return orAir(getItem(getHeldItemSlot())); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(getHeldItemSlot(), item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    /**
     * Always hotbar slot 0 in this stub, unlike Bukkit, where it is the player's selected slot 0
     * to 8, so the main-hand methods always use slot 0.
     */
    @Override public int getHeldItemSlot() { return 0; }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR, 0);
    }
}
