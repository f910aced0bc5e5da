// Stand-in for a Bukkit server: loads the plugin from its plugin.yml (data folder plugins/<name>),
// lets players join and quit, and runs the scheduler's tasks on its ticks.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every player who has joined, by name; their data stays while they are offline. */
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final PluginManager pluginManager = new PluginManager();

    public Server(File folder) {
        this.folder = folder;
        worlds.put("world", new World());
        Bukkit.setServer(this);
    }

    public JavaPlugin loadPlugin() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    /** A player joins; the connection (may be null) is the client's side of the plugin channels. */
    public Player join(String name, Player.Connection connection) {
        Player player;
        synchronized (players) {
            player = players.computeIfAbsent(name, n -> new Player(this, n, new Location(worlds.get("world"), 0, 64, 0, 0, 0)));
        }
        player.connect(connection);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        if (player.disconnect()) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        }
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        synchronized (players) {
            for (Player player : players.values()) {
                if (player.isOnline()) online.add(player);
            }
        }
        return online;
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** One server tick; a running server makes 20 a second. */
    public void tick() {
        scheduler.tick();
    }
}
