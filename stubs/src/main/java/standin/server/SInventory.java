// Stand-in server's inventory (Bukkit's Inventory): numbered slots, a title for the view that shows it, its holder
package standin.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class SInventory implements Inventory {

    protected final ItemStack[] items;
    final String title;
    private final InventoryHolder holder;
    private final Location location;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    SInventory(int size, String title, InventoryHolder holder) {
        this(size, title, holder, null);
    }

    SInventory(int size, String title, InventoryHolder holder, Location location) {
        if (size <= 0) throw new IllegalArgumentException("Inventory size must be positive: " + size);
        this.items = new ItemStack[size];
        this.title = title == null ? "Chest" : title;
        this.holder = holder;
        this.location = location;
    }

    @Override public int getSize() { return items.length; }
    @Override public synchronized ItemStack getItem(int index) { return items[index]; }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item;
    }

    /** Slots addItem may fill. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack stack = add[n].clone();
            int amount = stack.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] != null && items[i].isSimilar(stack) && items[i].getAmount() < stack.getMaxStackSize()) {
                    int moved = Math.min(amount, stack.getMaxStackSize() - items[i].getAmount());
                    items[i].setAmount(items[i].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] == null) {
                    int moved = Math.min(amount, stack.getMaxStackSize());
                    ItemStack put = stack.clone();
                    put.setAmount(moved);
                    items[i] = put;
                    amount -= moved;
                }
            }
            if (amount > 0) {
                stack.setAmount(amount);
                left.put(n, stack);
            }
        }
        return left;
    }

    @Override public synchronized ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    @Override
    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Too many items: " + contents.length);
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override
    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (items[i] == null) return i;
        return -1;
    }

    @Override public synchronized void clear() { Arrays.fill(items, null); }
    @Override public synchronized void clear(int index) { items[index] = null; }
    @Override public List<HumanEntity> getViewers() { return viewers; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public Location getLocation() {
        return location != null ? location.clone() : null;
    }

    /**
     * Walks a copy of the slots taken at the call, so later changes don't show and slots can't be
     * set through it, unlike Bukkit's inventory iterator, which reads and sets the live slots.
     */
    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
