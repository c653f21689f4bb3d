// Stand-in for the Bukkit API's Block (no Minecraft server is served)
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockState getState();
    Location getLocation();
    World getWorld();
    Chunk getChunk();
    int getX();
    int getY();
    int getZ();
}
