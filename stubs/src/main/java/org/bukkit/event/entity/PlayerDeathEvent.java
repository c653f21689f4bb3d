// Stand-in for the Bukkit API's PlayerDeathEvent (no Minecraft server is served)
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Extends EntityEvent and holds no experience values, unlike Bukkit, where it extends
 * EntityDeathEvent and carries dropped and new experience.
 */
public class PlayerDeathEvent extends EntityEvent {

    private final List<ItemStack> drops;
    private String deathMessage;
    private boolean keepInventory;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage) {
        super(player);
        this.drops = drops;
        this.deathMessage = deathMessage;
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    public List<ItemStack> getDrops() { return drops; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keepInventory) { this.keepInventory = keepInventory; }
}
