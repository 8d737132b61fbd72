// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The root section of a configuration file, with defaults for top-level keys that the file lacks.
 */
public abstract class FileConfiguration extends ConfigurationSection {

    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    protected FileConfiguration(Map<?, ?> values) {
        super(values);
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    @Override
    public Object get(String path) {
        Object value = super.get(path);
        return value != null ? value : defaults.get(path);
    }

    /**
     * isSet looks at the file's own values, not at the defaults.
     */
    @Override
    public boolean isSet(String path) {
        return super.get(path) != null;
    }
}
