// Stand-in for the Bukkit API's Entity (no Minecraft server is served)
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable {
    UUID getUniqueId();
    EntityType getType();
    String getName();
    String getCustomName();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    int getTicksLived();
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    boolean isDead();
    void remove();
}
