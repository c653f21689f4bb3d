// Stand-in for the Bukkit API's OfflinePlayer (no Minecraft server is served)
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean value);
    long getFirstPlayed();
    long getLastPlayed();
    int getStatistic(Statistic statistic);
}
