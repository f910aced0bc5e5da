/*
 * Appends one multi-line entry per call to a text file in the plugin's data folder. The entry is a
 * time-stamped header with name, UUID and instance id, followed by the mods, active packs and
 * inactive packs, each list joined with commas.
 */
package com.ObmeRel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Records each verified player's name, UUID, instance id, mods and packs in players-log.txt in the
 * plugin's data folder.
 */
public class PlayerLogger {

    private final JavaPlugin plugin;
    private final File logFile;

    public PlayerLogger(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "players-log.txt");
    }

    /**
     * Synchronized so entries never interleave; an empty list leaves its label with nothing after
     * it, and an I/O error only logs a warning.
     */
    public synchronized void logPlayer(Player player, List<String> mods, List<String> activePacks, List<String> inactivePacks, String instanceId) {
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write("[" + LocalDateTime.now() + "] " + player.getName() + " (" + player.getUniqueId() + ")"
                    + " instance: " + instanceId + "\n"
                    + "  mods: " + String.join(", ", mods) + "\n"
                    + "  active packs: " + String.join(", ", activePacks) + "\n"
                    + "  inactive packs: " + String.join(", ", inactivePacks) + "\n");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write to " + logFile.getName() + ": " + e.getMessage());
        }
    }
}
