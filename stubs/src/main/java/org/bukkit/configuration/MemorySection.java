// Stand-in for the Bukkit API's MemorySection (no Minecraft server is served): a tree of values addressed by dotted paths
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;
    private final String name;

    /** Only the root (a FileConfiguration) uses this. */
    protected MemorySection() {
        this.root = (FileConfiguration) this;
        this.path = "";
        this.name = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.name = name;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    @Override public String getName() { return name; }
    @Override public String getCurrentPath() { return path; }

    private String full(String rel) {
        return path.isEmpty() ? rel : path + "." + rel;
    }

    /** This section's counterpart in the root's defaults, if any. */
    private ConfigurationSection defaultSection() {
        FileConfiguration defs = root.getDefaults();
        if (defs == null) return null;
        return path.isEmpty() ? defs : defs.getConfigurationSection(path);
    }

    protected Object getDefault(String rel) {
        FileConfiguration defs = root.getDefaults();
        return defs == null ? null : defs.get(full(rel));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        ConfigurationSection defs = root.options().copyDefaults() ? defaultSection() : null;
        if (defs != null && defs != this) keys.addAll(defs.getKeys(deep));
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> out, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof MemorySection s) s.collectKeys(out, prefix + e.getKey() + ".", true);
        }
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : getKeys(deep)) out.put(key, get(key));
        return out;
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = map.get(path);
            return v == null ? def : v;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection s ? s.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            // A Map value becomes a nested section here, where Bukkit's set stores the map itself.
            if (value == null) map.remove(path);
            else if (value instanceof Map<?, ?> m) fill((MemorySection) createSection(path), m);
            else map.put(path, value);
            return;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) return;
            child = createSection(head);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    /** Copies a parsed YAML map in, turning nested maps into sections. */
    protected static void fill(MemorySection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) fill((MemorySection) section.createSection(key), m);
            else if (e.getValue() != null) section.map.put(key, e.getValue());
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            MemorySection s = new MemorySection(this, path);
            map.put(path, s);
            return s;
        }
        String head = path.substring(0, dot);
        Object child = map.get(head);
        if (!(child instanceof MemorySection)) child = createSection(head);
        return ((MemorySection) child).createSection(path.substring(dot + 1));
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(full(path), value);
    }

    @Override public String getString(String path) { return getString(path, asString(getDefault(path))); }
    /**
     * A value that is a section gives def here, not the section's toString as in Bukkit.
     */
    @Override public String getString(String path, String def) { return orElse(asString(get(path, null)), def); }
    @Override public boolean isString(String path) { return get(path) instanceof String; }
    @Override public int getInt(String path) { return getInt(path, number(getDefault(path), 0).intValue()); }
    /**
     * Numeric strings are parsed here, so "3.9" gives 3; Bukkit returns def for any non-Number
     * value.
     */
    @Override public int getInt(String path, int def) { return number(get(path, null), def).intValue(); }
    @Override public boolean isInt(String path) { return get(path) instanceof Integer; }
    @Override public long getLong(String path) { return getLong(path, number(getDefault(path), 0).longValue()); }
    @Override public long getLong(String path, long def) { return number(get(path, null), def).longValue(); }
    @Override public double getDouble(String path) { return getDouble(path, number(getDefault(path), 0).doubleValue()); }
    @Override public double getDouble(String path, double def) { return number(get(path, null), def).doubleValue(); }
    @Override public boolean getBoolean(String path) { return getBoolean(path, getDefault(path) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String path, boolean def) { return get(path, null) instanceof Boolean b ? b : def; }
    @Override public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    @Override public List<?> getList(String path) { return getList(path, getDefault(path) instanceof List<?> l ? l : null); }
    @Override public List<?> getList(String path, List<?> def) { return get(path, null) instanceof List<?> l ? l : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        // Anything but null or a Map is added by its toString, including nested lists; Bukkit
        // keeps only strings and primitive wrappers.
        if (list != null) for (Object o : list) if (o != null && !(o instanceof Map)) out.add(o.toString());
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return out;
        for (Object o : list) {
            // Strings are trimmed before parsing and Characters are skipped, where Bukkit adds a
            // Character's code point.
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) {
                try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object own = get(path, null);
        if (own != null) return own instanceof ConfigurationSection s ? s : null;
        // Returns the defaults' own section, where Bukkit creates a new section in this
        // configuration for that path.
        return getDefault(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Nested plain maps of this section's values (with defaults when they are copied), for saving. */
    protected Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : getKeys(false)) {
            Object v = get(key);
            out.put(key, v instanceof MemorySection s ? s.toPlainMap() : v);
        }
        return out;
    }

    private static String asString(Object o) {
        return o == null || o instanceof ConfigurationSection ? null : o.toString();
    }

    private static String orElse(String v, String def) {
        return v != null ? v : def;
    }

    private static Number number(Object o, Number def) {
        if (o instanceof Number n) return n;
        if (o instanceof String s) {
            try { return Double.valueOf(s.trim()); } catch (NumberFormatException ignored) { }
        }
        return def;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
