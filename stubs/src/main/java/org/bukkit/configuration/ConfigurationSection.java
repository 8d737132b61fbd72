// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of YAML values, read by dotted paths such as "storage.max-backups". A getter whose value is
 * missing or of another type gives its default.
 */
public class ConfigurationSection {

    protected final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    public Object get(String path) {
        Object current = values;
        for (String key : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(key);
        }
        return current;
    }

    public boolean isSet(String path) {
        return get(path) != null;
    }

    /**
     * The keys of this section's own level, in file order; deep keys are not listed.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.keySet().forEach(key -> keys.add(String.valueOf(key)));
        return keys;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /**
     * The list's scalar entries as text; an empty list when the path holds no list.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof String || entry instanceof Number || entry instanceof Boolean) {
                result.add(entry.toString());
            }
        }
        return result;
    }

    /**
     * The list's numbers, and its entries that read as whole numbers.
     */
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof Number number) {
                result.add(number.intValue());
            } else if (entry instanceof String text && text.trim().matches("-?\\d+")) {
                result.add(Integer.parseInt(text.trim()));
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        for (Object entry : list(path)) {
            if (entry instanceof Map<?, ?> map) {
                result.add(map);
            }
        }
        return result;
    }

    private List<?> list(String path) {
        return get(path) instanceof List<?> list ? list : List.of();
    }
}
