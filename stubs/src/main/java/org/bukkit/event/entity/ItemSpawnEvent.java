// Stand-in for the Bukkit API's ItemSpawnEvent (no Minecraft server is served)
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/**
 * Extends EntityEvent directly, where Bukkit's extends EntitySpawnEvent, so EntitySpawnEvent
 * handlers don't see it.
 */
public class ItemSpawnEvent extends EntityEvent implements Cancellable {

    private boolean cancel;

    public ItemSpawnEvent(Item spawnee) {
        super(spawnee);
    }

    @Override
    public Item getEntity() {
        return (Item) entity;
    }

    public Location getLocation() { return entity.getLocation(); }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
