/*
 * Appends time-stamped messages to a text file in the plugin's data folder, opening it in append
 * mode for each message.
 */
package com.ObmeRel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Appends time-stamped lines to obmerel-log.txt in the plugin's data folder.
 */
public class ObmeRelLogger {

    private final JavaPlugin plugin;
    private final File logFile;

    public ObmeRelLogger(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logFile = new File(plugin.getDataFolder(), "obmerel-log.txt");
    }

    /**
     * Synchronized so concurrent calls never interleave lines; a failed write is only warned
     * about, and the message is dropped.
     */
    public synchronized void log(String message) {
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write("[" + LocalDateTime.now() + "] " + message + "\n");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write to " + logFile.getName() + ": " + e.getMessage());
        }
    }
}
