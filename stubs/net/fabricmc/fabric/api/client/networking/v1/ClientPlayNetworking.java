// Stand-in for Fabric API's ClientPlayNetworking: payloads from the server are decoded with the
// codec registered for their channel and handed to its receiver; payloads sent are encoded with
// theirs and handed to the server the client is joined to.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
    }

    /** The server's side of the connection, while the client is joined to one. */
    public interface ServerLink {
        boolean listens(String channel);

        void send(String channel, byte[] message);
    }

    private static final Map<class_2960, PlayPayloadHandler<?>> receivers = new ConcurrentHashMap<>();
    private static volatile ServerLink server;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        receivers.put(type.comp_2242(), handler);
        return true;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        ServerLink link = server;
        return link != null && link.listens(type.comp_2242().toString());
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        ServerLink link = server;
        if (link == null) throw new IllegalStateException("Cannot send payloads while not in game");
        class_2960 id = payload.method_56479().comp_2242();
        class_2540 buf = new class_2540();
        ((class_9139<class_2540, class_8710>) PayloadTypeRegistry.playC2S().get(id)).encode(buf, payload);
        link.send(id.toString(), buf.toByteArray());
    }

    public static void connect(ServerLink link) {
        server = link;
    }

    public static void disconnect() {
        server = null;
    }

    /** A message from the server on a channel. */
    @SuppressWarnings("unchecked")
    public static void receive(String channel, byte[] message) {
        String[] parts = channel.split(":", 2);
        class_2960 id = class_2960.method_60655(parts[0], parts[1]);
        class_9139<class_2540, class_8710> codec = (class_9139<class_2540, class_8710>) PayloadTypeRegistry.playS2C().get(id);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) receivers.get(id);
        if (codec == null || handler == null) return;
        handler.receive(codec.decode(new class_2540(message)), class_310::method_1551);
    }
}
