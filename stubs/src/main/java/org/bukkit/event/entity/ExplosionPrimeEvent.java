// Stand-in for the Bukkit API's ExplosionPrimeEvent (no Minecraft server is served)
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * No static getHandlerList, which Bukkit event classes declare, and no constructor taking an
 * Explosive.
 */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {

    private float radius;
    private boolean fire;
    private boolean cancel;

    public ExplosionPrimeEvent(Entity what, float radius, boolean fire) {
        super(what);
        this.radius = radius;
        this.fire = fire;
    }

    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public boolean getFire() { return fire; }
    public void setFire(boolean fire) { this.fire = fire; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
