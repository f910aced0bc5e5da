/*
 * Puts a player into a restricted holding state while verification runs, then undoes it. apply()
 * snapshots location, velocity, flight and speed settings, and optionally the inventory, into a
 * per-UUID PlayerState, then freezes, blinds and optionally teleports the player as the config
 * section directs. lift() removes that snapshot and restores from it. The inventory is also
 * serialized into the player's persistent data container, so a later apply() after an interrupted
 * session recovers the saved items. isProtected() reports whether a snapshot exists, and cleanup()
 * discards one without restoring.
 */
package com.ObmeRel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ProtectionManager {

    private final JavaPlugin plugin;
    /**
     * One entry per player between apply and lift or cleanup; it lives only in memory, so a
     * restart loses location and movement snapshots while the inventory backup stays in persistent
     * data.
     */
    private final Map<UUID, PlayerState> playerStates = new HashMap<>();

    public ProtectionManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Each construction sweeps the old backup folder once.
        cleanOldBackups();
    }

    public void apply(Player player) {
        FileConfiguration config = plugin.getConfig();
        String prefix = "verification-protection";
        // Backwards compatibility for old config names
        if (!config.contains(prefix) && config.contains("pre-auth-protection")) {
            prefix = "pre-auth-protection";
        }

        // With neither section present nothing is saved or changed, so isProtected stays false and
        // a later lift returns immediately.
        if (!config.contains(prefix)) return;

        UUID uuid = player.getUniqueId();
        PlayerState state = new PlayerState();

        // Save original data
        state.originalLocation = player.getLocation().clone();
        // Cloned so the snapshot keeps the values from this moment rather than sharing the
        // player's live objects.
        state.originalVelocity = player.getVelocity().clone();
        state.originalAllowFlight = player.getAllowFlight();
        state.originalIsFlying = player.isFlying();
        state.originalHasGravity = player.hasGravity();
        state.originalWalkSpeed = player.getWalkSpeed();
        state.originalFlySpeed = player.getFlySpeed();
        state.originalInvulnerable = false;

        // Inventory wipe
        if (config.getBoolean(prefix + ".clear-inventory-temporarily", false)) {
            // Check if we have a recovered backup first
            ItemStack[] backup = loadInventory(player);
            // A backup already in persistent data comes from an earlier apply that was never
            // lifted; preferring it over the current, possibly already emptied inventory returns
            // the original items.
            if (backup != null) {
                state.inventoryContents = backup;
            } else {
                // Save current inventory
                state.inventoryContents = player.getInventory().getContents().clone();
                saveInventory(player, state.inventoryContents);
            }
            // Clearing happens only after the contents are captured and written out; lift() puts
            // them back.
            player.getInventory().clear();
        }

        // Save state to map
        playerStates.put(uuid, state);

        // Apply Freeze Effects
        if (config.getBoolean(prefix + ".freeze-player", true)) {
            // Allow-flight is enabled before setFlying, since Bukkit refuses to set flying for a
            // player not allowed to fly; with gravity off and both speeds at zero the player stays
            // in place.
            player.setAllowFlight(true);
            player.setFlying(true);
            player.setGravity(false);
            player.setWalkSpeed(0.0f);
            player.setFlySpeed(0.0f);
        }

        if (config.getBoolean(prefix + ".blindness-effect", true)) {
            // 2400 ticks is two minutes at 20 ticks per second; amplifier 1 is level II, shown as
            // ambient with particles hidden, and it wears off after that time if lift has not run.
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 2400, 1, true, false));
        }

        // Apply Safe Teleportation if enabled
        if (config.getBoolean(prefix + ".teleport.enabled", false)) {
            // Missing keys fall back to world "world" at 0, 100, 0 with yaw and pitch 0.
            String worldName = config.getString(prefix + ".teleport.world", "world");
            World world = Bukkit.getWorld(worldName);
            
            if (world != null) {
                double x = config.getDouble(prefix + ".teleport.x", 0.0);
                double y = config.getDouble(prefix + ".teleport.y", 100.0);
                double z = config.getDouble(prefix + ".teleport.z", 0.0);
                float yaw = (float) config.getDouble(prefix + ".teleport.yaw", 0.0);
                float pitch = (float) config.getDouble(prefix + ".teleport.pitch", 0.0);
                
                Location authLocation = new Location(world, x, y, z, yaw, pitch);
                player.teleport(authLocation);
            } else {
                // A missing world only logs a warning; the freeze and blindness already applied
                // stay in place.
                plugin.getLogger().warning("Could not apply verification teleport! World '" + worldName + "' not found.");
            }
        }
    }

    public void lift(Player player) {
        UUID uuid = player.getUniqueId();
        // Removing the snapshot first means lift restores at most once per apply; a repeat call,
        // or one for a player never protected, returns early.
        PlayerState state = playerStates.remove(uuid);
        if (state == null) return;

        FileConfiguration config = plugin.getConfig();
        String prefix = "verification-protection";
        // Backwards compatibility for old config names
        if (!config.contains(prefix) && config.contains("pre-auth-protection")) {
            prefix = "pre-auth-protection";
        }

        // Remove Effects
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.setGravity(state.originalHasGravity);
        player.setAllowFlight(state.originalAllowFlight);
        player.setFlying(state.originalIsFlying);
        player.setWalkSpeed(state.originalWalkSpeed);
        player.setFlySpeed(state.originalFlySpeed);

        // Restore Inventory
        if (state.inventoryContents != null) {
            // The backup is deleted only after the contents are restored, so the next apply does
            // not treat it as a leftover from an interrupted session.
            player.getInventory().setContents(state.inventoryContents);
            deleteInventory(player);
        }

        // Teleport
        if (config.getBoolean(prefix + ".teleport.restore-location", true)) {
            player.teleport(state.originalLocation);
            player.setVelocity(state.originalVelocity);
        }
    }

    public boolean isProtected(UUID uuid) {
        return playerStates.containsKey(uuid);
    }

    /**
     * Drops the snapshot without touching the player; any inventory backup in persistent data
     * remains, and the next apply with clear-inventory picks it up.
     */
    public void cleanup(UUID uuid) {
        playerStates.remove(uuid);
    }

    /**
     * The whole array is written with Bukkit's object stream and stored as bytes under the plugin
     * key temp_inventory; an IOException is only logged.
     */
    private void saveInventory(Player player, ItemStack[] contents) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             BukkitObjectOutputStream boos = new BukkitObjectOutputStream(baos)) {
             
            boos.writeObject(contents);
            byte[] bytes = baos.toByteArray();
            
            NamespacedKey key = new NamespacedKey(plugin, "temp_inventory");
            player.getPersistentDataContainer().set(key, PersistentDataType.BYTE_ARRAY, bytes);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save temporary inventory for " + player.getName());
        }
    }

    /**
     * Returns null when the key is absent, the value is null or the bytes cannot be decoded, all
     * of which apply treats as no backup.
     */
    private ItemStack[] loadInventory(Player player) {
        NamespacedKey key = new NamespacedKey(plugin, "temp_inventory");
        if (!player.getPersistentDataContainer().has(key, PersistentDataType.BYTE_ARRAY)) {
            return null;
        }
        
        byte[] bytes = player.getPersistentDataContainer().get(key, PersistentDataType.BYTE_ARRAY);
        if (bytes == null) return null;

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             BukkitObjectInputStream bois = new BukkitObjectInputStream(bais)) {
            
            return (ItemStack[]) bois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            plugin.getLogger().warning("Failed to load temporary inventory for " + player.getName());
            return null;
        }
    }
    
    private void deleteInventory(Player player) {
        NamespacedKey key = new NamespacedKey(plugin, "temp_inventory");
        player.getPersistentDataContainer().remove(key);
    }

    public void cleanOldBackups() {
        File folder = new File(plugin.getDataFolder(), "temp_inventories");
        if (!folder.exists()) return;
        
        long now = System.currentTimeMillis();
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms; only .dat files in temp_inventories last
        // modified longer ago than that are deleted.
        long threshold = 7L * 24 * 60 * 60 * 1000; // 7 days
        
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".dat")) {
                    if (now - file.lastModified() > threshold) {
                        file.delete();
                        plugin.getLogger().info("Cleaned up orphaned ObmeRel backup: " + file.getName());
                    }
                }
            }
        }
    }

    /**
     * Snapshot written by apply and consumed by lift; inventoryContents stays null when the
     * inventory was not cleared, and lift then leaves the inventory alone.
     */
    private static class PlayerState {
        Location originalLocation;
        Vector originalVelocity;
        ItemStack[] inventoryContents;
        boolean originalAllowFlight;
        boolean originalIsFlying;
        boolean originalHasGravity;
        float originalWalkSpeed;
        float originalFlySpeed;
        boolean originalInvulnerable;
    }
}
