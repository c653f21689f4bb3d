// Stand-in for the Bukkit API's Statistic (no Minecraft server is served): the statistics the code reads
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE, PLAYER_KILLS, DEATHS }
