package de.valsalio.ggBackup.util;

import de.valsalio.ggBackup.GgBackup;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Texts of all replies and broadcasts, read from messages.yml in the plugin's data folder. The bundled
 * file is saved there on first start; an existing one is kept, so an owner can edit it.
 */
public class LanguageManager {

    private final GgBackup plugin;
    private FileConfiguration messages;

    public LanguageManager(GgBackup plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Replaces {0}, {1}, ... by the arguments in order and translates & colour codes. A key the file
     * lacks gives back the key itself.
     */
    public String getMessage(String key, Object... args) {
        String message = messages.getString(key);
        if (message == null) {
            return key;
        }
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
