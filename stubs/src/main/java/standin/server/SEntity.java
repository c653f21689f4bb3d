// Stand-in server's plain entity (Bukkit's Entity, e.g. primed TNT) and dropped item (Bukkit's Item)
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;

public class SEntity implements Entity {

    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private final SWorld world;
    private Location location;
    private final long spawnTick;
    private boolean invulnerable;
    private volatile boolean dead;
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();

    SEntity(EntityType type, Location location) {
        this.type = type;
        this.world = (SWorld) location.getWorld();
        this.location = location.clone();
        this.spawnTick = world.server().getScheduler().currentTick();
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public String getName() { return type.name(); }
    @Override public String getCustomName() { return null; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return world; }
    @Override public int getTicksLived() { return (int) (world.server().getScheduler().currentTick() - spawnTick); }
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }
    @Override public boolean isDead() { return dead; }

    /**
     * A removed entity still moves, and the result is always true, whereas Bukkit returns false
     * for a dead entity or one carrying passengers.
     */
    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public void remove() {
        dead = true;
        world.entities.remove(this);
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> list = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        list.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        list.add(value);
    }

    @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    @Override public boolean hasMetadata(String key) { return !getMetadata(key).isEmpty(); }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> list = metadata.get(key);
        if (list != null) list.removeIf(v -> v.getOwningPlugin() == owningPlugin);
    }

    static final class SItem extends SEntity implements Item {
        private final ItemStack stack;

        SItem(ItemStack stack, Location location) {
            super(EntityType.ITEM, location);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack; }
        /**
         * Fixed at 10 ticks here, whereas a real item's pickup delay counts down each tick and can
         * be set.
         */
        @Override public int getPickupDelay() { return 10; }
    }
}
