// Stand-in for the Bukkit API's ConsoleCommandSender (no Minecraft server is served)
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
