// Stand-in for the Bukkit API's EventPriority (no Minecraft server is served): handlers run from LOWEST to MONITOR
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
