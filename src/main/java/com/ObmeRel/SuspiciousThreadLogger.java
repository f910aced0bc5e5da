/*
 * Records thread class names reported for players in suspicious-threads.txt, each name once, and
 * alerts permitted online players to new ones. The constructor calls loadExistingThreads to
 * rebuild the set of known names from earlier log lines, so names already in the file are not
 * logged again after a restart. logSuspiciousThread appends each new name, logs it to the server
 * log and the optional ObmeRelLogger, and broadcasts at most once per five seconds per reported
 * player. notifyAdminOnJoin reads the flag that new names set.
 */
package com.ObmeRel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SuspiciousThreadLogger {

    private final JavaPlugin plugin;
    private final File logFile;
    /**
     * Names already recorded, seeded from the file and shared across all players.
     */
    private final Set<String> loggedThreads = new HashSet<>();
    private final ObmeRelLogger obmeRelLogger;
    /**
     * Shared by all admins: the first admin to join after new entries gets the new-threads
     * message, which clears the flag, and later admins get the reminder instead.
     */
    private boolean hasNewThreadsSinceLastAdminCheck = false;

    public SuspiciousThreadLogger(JavaPlugin plugin, ObmeRelLogger obmeRelLogger) {
        this.plugin = plugin;
        this.obmeRelLogger = obmeRelLogger;
        this.logFile = new File(plugin.getDataFolder(), "suspicious-threads.txt");
        loadExistingThreads();
    }

    public void loadExistingThreads() {
        loggedThreads.clear();
        hasNewThreadsSinceLastAdminCheck = false;
        if (!logFile.exists()) return;

        try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains("thread: ")) {
                    // "thread: " is 8 characters, so the substring starts just after it; a line
                    // ending in "baseline thread: a.b.C" yields "a.b.C", matching the entries
                    // written by logSuspiciousThread.
                    String threadName = line.substring(line.indexOf("thread: ") + 8).trim();
                    loggedThreads.add(threadName);
                }
            }
        } catch (IOException e) {
            // Silently ignore on early load
        }
    }

    /**
     * Time of the last broadcast per reported player in milliseconds; an absent player defaults to
     * 0, so their first broadcast always goes out.
     */
    private final Map<UUID, Long> lastNotificationTime = new HashMap<>();

    public void logSuspiciousThread(Player player, String className) {
        // Matching is by exact name across all players, so a name already seen from one player is
        // not logged again for another.
        if (loggedThreads.contains(className)) {
            return; // Already logged, no need to spam or re-notify
        }

        loggedThreads.add(className);
        hasNewThreadsSinceLastAdminCheck = true;

        String logMsg = "Suspicious Startup Thread detected from " + player.getName() + ": " + className;
        plugin.getLogger().warning(logMsg);
        if (obmeRelLogger != null) {
            obmeRelLogger.log(logMsg);
        }

        try {
            // Checked before the file is created so the header below is written only into a fresh
            // file.
            boolean isNewFile = !logFile.exists();
            if (isNewFile) {
                logFile.createNewFile();
            }

            // Opened in append mode so earlier entries are kept.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                if (isNewFile) {
                    writer.write("========================================================\n");
                    writer.write("ObmeRel Suspicious Threads Log\n");
                    writer.write("========================================================\n");
                    writer.write("These are Java threads ObmeRel has detected which don't share a physical mod file.\n");
                    writer.write("If you want to block or whitelist one of these threads, copy the class name\n");
                    writer.write("(e.g., 'com.hackclient.injector.AimAssist') into your config.yml\n");
                    writer.write("under the 'whitelisted-threads' or 'blacklisted-threads' section.\n");
                    writer.write("========================================================\n\n");
                }
                
                writer.write("[" + LocalDateTime.now() + "] Player " + player.getName() + " loaded unknown baseline thread: " + className + "\n");
            }
        } catch (IOException e) {
            // Ignore
        }

        // Send out in-game warning to all online admins with the callout permission, max once every 5 seconds per reported player
        long now = System.currentTimeMillis();
        long lastTime = lastNotificationTime.getOrDefault(player.getUniqueId(), 0L);
        // Example: a last broadcast at 10,000 ms and now at 14,000 ms gives 4,000, not over 5,000,
        // so no message is sent even though the new name was still written to the file.
        if (now - lastTime > 5000L) {
            lastNotificationTime.put(player.getUniqueId(), now);
            String msg = "§c[ObmeRel] §eNew unknown threads from §f" + player.getName() + "§e! Check §csuspicious-threads.txt §eto verify them.";
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.hasPermission("obmerel.callout.suspiciousthread")) {
                    p.sendMessage(msg);
                }
            }
        }
    }

    public void notifyAdminOnJoin(Player admin) {
        // Says nothing when no names were ever loaded or logged.
        if (loggedThreads.isEmpty()) return;

        if (hasNewThreadsSinceLastAdminCheck) {
            admin.sendMessage("§c[ObmeRel] §eThere have been new threads listed in §csuspicious-threads.txt §ewhile you were offline. Please review them!");
            hasNewThreadsSinceLastAdminCheck = false;
        } else {
            admin.sendMessage("§c[ObmeRel] §eReminder: You have unreviewed threads in §csuspicious-threads.txt§e.");
        }
    }
}
