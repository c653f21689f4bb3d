// Stand-in for the Bukkit API's ConfigurationSection (no Minecraft server is served)
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Declares only some of Bukkit's methods; getRoot, getParent and getItemStack are absent.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    Map<String, Object> getValues(boolean deep);
    boolean contains(String path);
    boolean contains(String path, boolean ignoreDefault);
    boolean isSet(String path);
    String getName();
    String getCurrentPath();
    Object get(String path);
    Object get(String path, Object def);
    void set(String path, Object value);
    ConfigurationSection createSection(String path);
    void addDefault(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path);
    int getInt(String path, int def);
    boolean isInt(String path);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    boolean isBoolean(String path);
    List<?> getList(String path);
    List<?> getList(String path, List<?> def);
    boolean isList(String path);
    List<String> getStringList(String path);
    List<Integer> getIntegerList(String path);
    ConfigurationSection getConfigurationSection(String path);
    boolean isConfigurationSection(String path);
}
