// Stand-in for the Bukkit API's Sound (no Minecraft server is served): the sounds the code plays
package org.bukkit;

public enum Sound { BLOCK_NOTE_BLOCK_PLING, ENTITY_EXPERIENCE_ORB_PICKUP }
