// Stand-in for the Bukkit API's PluginManager (no Minecraft server is served); standin.server.SPluginManager implements it
package org.bukkit.plugin;

import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {
    Plugin getPlugin(String name);
    Plugin[] getPlugins();
    boolean isPluginEnabled(String name);
    boolean isPluginEnabled(Plugin plugin);
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    void enablePlugin(Plugin plugin);
    void disablePlugin(Plugin plugin);
    Permission getPermission(String name);
    List<Permission> getPermissions();
}
