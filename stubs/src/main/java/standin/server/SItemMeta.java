// Stand-in server's item meta (Bukkit's ItemMeta and, for player heads, SkullMeta): display name, lore, head owner
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class SItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;

    public static ItemMeta forType(Material type) {
        // Only player heads get their own meta type here, whereas Bukkit's item factory also gives
        // potions, books, leather armour and many other materials their own meta types.
        return type == Material.PLAYER_HEAD ? new Skull() : new SItemMeta();
    }

    /** One line for an item: material, amount, name, head owner and lore, colour codes dropped. */
    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (item.getAmount() != 1) sb.append(" x").append(item.getAmount());
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) sb.append(" \"").append(Out.strip(meta.getDisplayName())).append('"');
            if (meta instanceof SkullMeta s && s.hasOwner()) sb.append(" (head of ").append(s.getOwningPlayer().getName()).append(')');
            if (meta.hasLore()) {
                List<String> lines = new ArrayList<>();
                for (String l : meta.getLore()) lines.add(Out.strip(l));
                sb.append(" | ").append(String.join(" / ", lines));
            }
        }
        return sb.toString();
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { this.displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public SItemMeta clone() {
        try {
            SItemMeta copy = (SItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SItemMeta m && m.getClass() == getClass()
                && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore);
    }

    /** A player head's meta. */
    public static final class Skull extends SItemMeta implements SkullMeta {

        private OfflinePlayer owner;

        @Override public boolean hasOwner() { return owner != null; }
        @Override public OfflinePlayer getOwningPlayer() { return owner; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override
        public Skull clone() {
            return (Skull) super.clone();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Skull) o).owner, owner);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), owner);
        }
    }
}
