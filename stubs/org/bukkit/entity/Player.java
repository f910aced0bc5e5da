// Stand-in for Bukkit's Player: the state a server keeps for one player, the chat and plugin
// messages sent to it, and the client's side of its connection while it is online.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class Player {
    /** The client's side of a joined player's connection. */
    public interface Connection {
        void receive(String channel, byte[] message);

        void chat(String message);

        void kicked(String reason);
    }

    public record PluginMessage(String channel, byte[] data) {
    }

    private final Server server;
    private final String name;
    private final UUID uuid;
    private volatile Connection connection;
    private volatile boolean online;
    private volatile String kickReason;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean allowFlight;
    private boolean flying;
    private boolean gravity = true;
    private float walkSpeed = 0.2f;
    private float flySpeed = 0.1f;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private final Set<String> permissions = new HashSet<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<PluginMessage> pluginMessages = new CopyOnWriteArrayList<>();

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        // Every player gets the offline-mode UUID; on an online-mode server Bukkit uses the
        // account's UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.location = location;
    }

    public void connect(Connection connection) {
        this.connection = connection;
        this.kickReason = null;
        this.online = true;
    }

    /** Returns whether the player was online. */
    public synchronized boolean disconnect() {
        boolean wasOnline = online;
        online = false;
        connection = null;
        return wasOnline;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return online;
    }

    public void sendMessage(String message) {
        messages.add(message);
        Connection current = connection;
        if (current != null) current.chat(message);
    }

    public List<String> getReceivedMessages() {
        return messages;
    }

    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        // Checks outgoing registration only, without Bukkit's null, size and enabled-plugin checks
        // or its test that the client listens on the channel.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin not registered to send on " + channel);
        }
        pluginMessages.add(new PluginMessage(channel, message));
        Connection current = connection;
        if (current != null) current.receive(channel, message);
    }

    public List<PluginMessage> getSentPluginMessages() {
        return pluginMessages;
    }

    public void kickPlayer(String message) {
        Connection current = connection;
        if (!online) return;
        kickReason = message;
        server.quit(this);
        if (current != null) current.kicked(message);
    }

    public String getKickReason() {
        return kickReason;
    }

    public boolean hasPermission(String permission) {
        // Only names granted by addAttachment count; operator status and registered permission
        // defaults play no part here, unlike Bukkit.
        return permissions.contains(permission);
    }

    public void addAttachment(JavaPlugin plugin, String permission, boolean value) {
        if (value) permissions.add(permission); else permissions.remove(permission);
    }

    public Location getLocation() {
        // Hands out the stored Location itself, so changes to it move the player; Bukkit returns a
        // copy.
        return location;
    }

    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public Vector getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean allowFlight) {
        this.allowFlight = allowFlight;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        // No check of getAllowFlight(); Bukkit throws when asked to fly without it.
        this.flying = flying;
    }

    public boolean hasGravity() {
        return gravity;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        this.walkSpeed = walkSpeed;
    }

    public float getFlySpeed() {
        return flySpeed;
    }

    public void setFlySpeed(float flySpeed) {
        this.flySpeed = flySpeed;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }
}
