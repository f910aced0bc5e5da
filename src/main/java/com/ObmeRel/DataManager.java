/*
 * Stores the instance id bound to each username in data.yml and answers lookups against it and
 * against two lists kept in the same file. The constructor reads the file once into a single
 * in-memory configuration that every method queries. registerPlayer is the only writer, and it
 * saves the whole file straight after its change.
 */
package com.ObmeRel;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps data.yml in the plugin's data folder: the instance id registered for each username, and
 * the lists an admin edits there, "auth-bypass" (instance ids) and "ignored-players" (UUIDs).
 */
public class DataManager {

    private final JavaPlugin plugin;
    private final File dataFile;
    private final FileConfiguration data;

    public DataManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        // A missing data.yml loads as an empty configuration, so every check then answers false or
        // null.
        this.data = YamlConfiguration.loadConfiguration(dataFile);
    }

    public boolean isAuthBypassed(String instanceId) {
        return data.getStringList("auth-bypass").contains(instanceId);
    }

    public void registerPlayer(String username, String instanceId) {
        // Replaces any id already held for this username; the in-memory value stays set even if
        // the save below fails.
        data.set("registered." + username, instanceId);
        try {
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save " + dataFile.getName() + ": " + e.getMessage());
        }
    }

    public boolean isRegistered(String username) {
        return data.contains("registered." + username);
    }

    public String getRegisteredInstanceId(String username) {
        return data.getString("registered." + username);
    }

    public boolean isInstanceIdRegistered(String instanceId) {
        return data.get("registered") instanceof Map<?, ?> registered
                && registered.values().stream().anyMatch(id -> instanceId.equals(String.valueOf(id)));
    }

    public boolean isIgnored(UUID uuid) {
        return data.getStringList("ignored-players").contains(uuid.toString());
    }
}
