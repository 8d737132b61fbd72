// Stand-in for the Bukkit API, which no registry here serves: only the members that ggBackup and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration read from and saved to a YAML file.
 */
public class YamlConfiguration extends FileConfiguration {

    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    private YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    /**
     * A missing file gives an empty configuration; so does a file that is not valid YAML, with its error
     * printed, as on a real server.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<Object, Object> values = new LinkedHashMap<>();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                if (new Yaml().load(reader) instanceof Map<?, ?> loaded) {
                    values.putAll(loaded);
                }
            } catch (IOException | YAMLException e) {
                System.err.println("Cannot load " + file + ": " + e.getMessage());
            }
        }
        return new YamlConfiguration(values);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    @SuppressWarnings("unchecked")
    public void save(File file) throws IOException {
        Map<Object, Object> output = new LinkedHashMap<>((Map<Object, Object>) values);
        if (options.copyDefaults) {
            defaults.forEach(output::putIfAbsent);
        }
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        File parent = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            if (options.header != null) {
                writer.write("# " + options.header.replace("\n", "\n# ") + "\n");
            }
            new Yaml(dumperOptions).dump(output, writer);
        }
    }
}
