// Stand-in for Bukkit's YamlConfiguration: loads a YAML file, empty when it is missing or broken.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map<?, ?> map) {
                // Only top-level keys are made strings here; nested numeric keys stay numbers, so
                // paths miss them, unlike Bukkit.
                for (Map.Entry<?, ?> entry : map.entrySet()) config.root.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } catch (Exception e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }
}
