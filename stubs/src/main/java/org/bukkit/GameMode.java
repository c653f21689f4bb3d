// Stand-in for the Bukkit API's GameMode (no Minecraft server is served)
package org.bukkit;

public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
