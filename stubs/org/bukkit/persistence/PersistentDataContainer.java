// Stand-in for Bukkit's PersistentDataContainer: values by key, kept with the player's data.
package org.bukkit.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A value of another type gives null here; Bukkit throws IllegalArgumentException.
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }
}
