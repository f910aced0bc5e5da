// Stand-in for Bukkit's Messenger: the plugin channels registered each way, and the hand-over of
// a message that arrives from a player to the channel's listeners.
package org.bukkit.plugin.messaging;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();
    private final Map<String, CopyOnWriteArrayList<PluginMessageListener>> incoming = new ConcurrentHashMap<>();

    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) {
        // No check of channel names here, which Bukkit rejects unless they are valid namespaced
        // channels.
        outgoing.add(plugin.getName() + "/" + channel);
    }

    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) {
        return outgoing.contains(plugin.getName() + "/" + channel);
    }

    public void registerIncomingPluginChannel(JavaPlugin plugin, String channel, PluginMessageListener listener) {
        incoming.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public Set<String> getIncomingChannels() {
        return incoming.keySet();
    }

    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (PluginMessageListener listener : incoming.getOrDefault(channel, new CopyOnWriteArrayList<>())) {
            // A listener's exception ends delivery; Bukkit logs it and continues.
            listener.onPluginMessageReceived(channel, source, message);
        }
    }
}
