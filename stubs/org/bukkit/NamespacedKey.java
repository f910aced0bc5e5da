// Stand-in for Bukkit's NamespacedKey: the plugin's name in lower case and a key.
package org.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) {
        this(plugin.getName().toLowerCase(), key);
    }
}
