// Stand-in for the Bukkit API's Player (no Minecraft server is served)
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * CommandSender is inherited directly here, because this Entity does not extend it; in Bukkit
 * every Entity is a CommandSender.
 */
public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();
    String getDisplayName();
    void kickPlayer(String message);
    InetSocketAddress getAddress();
    boolean performCommand(String command);
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    boolean isFlying();
    void setFlying(boolean value);
    float getFlySpeed();
    void setFlySpeed(float value);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void updateInventory();
    int getPing();
    void setSpectatorTarget(Entity entity);
    Entity getSpectatorTarget();
}
