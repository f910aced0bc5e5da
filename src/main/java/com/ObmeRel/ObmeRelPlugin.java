/*
 * Wires the server half together on enable and reacts to joins and quits. onEnable builds every
 * part and hands them all to the connection establisher, which also receives every incoming
 * message on the channel. Each join applies protection before starting the handshake. Each quit
 * clears the player's verified state and protection state.
 */
package com.ObmeRel;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin's main class: builds the verification parts, opens obmerel:connection both ways and
 * starts the handshake for each player who joins.
 */
public class ObmeRelPlugin extends JavaPlugin implements Listener {

    public static final String CHANNEL = "obmerel:connection";

    private ConnectionEstablisher connectionEstablisher;
    private ProtectionManager protectionManager;
    private SuspiciousThreadLogger threadLogger;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, and has to run before getConfig
        // reads the manifest URL below.
        saveDefaultConfig();
        ObmeRelLogger obmeRelLogger = new ObmeRelLogger(this);
        PlayerLogger playerLogger = new PlayerLogger(this);
        DataManager dataManager = new DataManager(this);
        UpdateChecker updateChecker = new UpdateChecker(getConfig().getString("update-manifest-url", ""), getLogger());
        protectionManager = new ProtectionManager(this);
        IntegrityManager integrityManager = new IntegrityManager(this);
        integrityManager.load();
        threadLogger = new SuspiciousThreadLogger(this, obmeRelLogger);
        connectionEstablisher = new ConnectionEstablisher(this, getLogger(), playerLogger, obmeRelLogger, dataManager,
                updateChecker, protectionManager, integrityManager, threadLogger);

        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        // Channels open only after every part is built, so no message can reach a half-built
        // establisher.
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, connectionEstablisher);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        protectionManager.apply(player);
        connectionEstablisher.startHandshake(player);
        // Players with this permission also get the suspicious-thread notice when they join.
        if (player.hasPermission("obmerel.callout.suspiciousthread")) {
            threadLogger.notifyAdminOnJoin(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the verified mark means a rejoining player has to pass the whole handshake
        // again.
        connectionEstablisher.removeVerified(event.getPlayer().getUniqueId());
        // A disconnect before lift keeps the inventory backup for the next apply.
        protectionManager.cleanup(event.getPlayer().getUniqueId());
    }
}
