// Stand-in for the Bukkit API's World (no Minecraft server is served)
package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    Chunk[] getLoadedChunks();
    List<Entity> getEntities();
    List<Player> getPlayers();
    int getMinHeight();
    int getMaxHeight();
    Location getSpawnLocation();
}
