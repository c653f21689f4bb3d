// Stand-in for the Bukkit API's ServicePriority (no Minecraft server is served)
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
