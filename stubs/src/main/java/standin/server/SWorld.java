// Stand-in server's world (Bukkit's World and Chunk): blocks are air until set, entities are players and what was spawned
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class SWorld implements World {

    private final StandInServer server;
    private final String name;
    private final Map<String, SBlock> blocks = new ConcurrentHashMap<>();
    private final Map<String, SChunk> chunks = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    SWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    StandInServer server() {
        return server;
    }

    @Override public String getName() { return name; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    /**
     * Always 0.5, 64, 0.5 in this stub, whatever the world, whereas Bukkit gives each world's own
     * spawn point.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        getChunkAt(x >> 4, z >> 4);
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new SBlock(this, x, y, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(x + "," + z, k -> new SChunk(x, z));
    }

    /** The chunks that something was looked up or placed in. */
    @Override
    public Chunk[] getLoadedChunks() {
        for (Entity e : getEntities()) e.getLocation().getChunk();
        return chunks.values().toArray(new Chunk[0]);
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> all = new ArrayList<>(getPlayers());
        all.addAll(entities);
        return all;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    final class SChunk implements Chunk {
        private final int x;
        private final int z;

        SChunk(int x, int z) {
            this.x = x;
            this.z = z;
        }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return SWorld.this; }
        /**
         * Always true in this stub; Bukkit reports false for a chunk that is not loaded.
         */
        @Override public boolean isLoaded() { return true; }

        @Override
        public Entity[] getEntities() {
            List<Entity> in = new ArrayList<>();
            for (Entity e : SWorld.this.getEntities()) {
                Location l = e.getLocation();
                if (l.getBlockX() >> 4 == x && l.getBlockZ() >> 4 == z) in.add(e);
            }
            return in.toArray(new Entity[0]);
        }
    }
}
