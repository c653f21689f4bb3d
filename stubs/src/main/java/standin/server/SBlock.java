// Stand-in server's block (Bukkit's Block and its states): a type, and an inventory for containers, a mob type for spawners
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;

public final class SBlock implements Block {

    private final SWorld world;
    private final int x;
    private final int y;
    private final int z;
    private volatile Material type = Material.AIR;
    private SInventory inventory;
    private EntityType spawnedType = EntityType.PIG;

    SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return type; }
    @Override public void setType(Material type) { setType(type, true); }

    /** A plug-in's change shows in the output; the host's own placements do not. */
    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored here, so no neighbouring block gets the physics update a real
        // server would give it.
        put(type);
        world.server().out().raw("[block] " + world.getName() + " " + x + "," + y + "," + z + " " + type);
    }

    synchronized void put(Material type) {
        this.type = type;
        // Only these four materials get an inventory here; other containers such as barrels,
        // furnaces and shulker boxes of other colours hold none, unlike on Bukkit.
        int size = switch (type) {
            case CHEST, CYAN_SHULKER_BOX -> 27;
            case HOPPER -> 5;
            case DISPENSER -> 9;
            default -> 0;
        };
        inventory = size == 0 ? null : new SInventory(size, type.name(), null, getLocation());
    }

    Inventory inventory() {
        return inventory;
    }

    @Override
    public synchronized BlockState getState() {
        // Only chests, cyan shulker boxes and spawners give a typed state here, whereas on Bukkit
        // every block with a tile entity gives its own state type.
        return switch (type) {
            case CHEST -> new ChestState();
            case CYAN_SHULKER_BOX -> new ShulkerState();
            case SPAWNER -> new SpawnerState();
            default -> new State();
        };
    }

    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }

    /** A snapshot of the block; containers show the block's live inventory. */
    private class State implements BlockState {
        final Material stateType = type;

        @Override public Block getBlock() { return SBlock.this; }
        @Override public Material getType() { return stateType; }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (type != stateType) {
                if (!force) return false;
                setType(stateType, applyPhysics);
            }
            return true;
        }

        public Inventory getInventory() {
            return inventory;
        }
    }

    private final class ChestState extends State implements Chest {
    }

    private final class ShulkerState extends State implements ShulkerBox {
    }

    private final class SpawnerState extends State implements CreatureSpawner {
        private EntityType pending = spawnedType;

        @Override public EntityType getSpawnedType() { return pending; }
        @Override public void setSpawnedType(EntityType type) { pending = type; }

        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (!super.update(force, applyPhysics)) return false;
            spawnedType = pending;
            world.server().out().raw("[block] " + world.getName() + " " + x + "," + y + "," + z + " spawns " + pending);
            return true;
        }
    }
}
