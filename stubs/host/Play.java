// Runs the stand-in server with the plugin and the stand-in client with the mod; the title screen's
// Multiplayer button joins the client to the server as a player. Prints each screen, chat message,
// kick and the server's log; a button's label typed on standard input presses it on the open screen.
// Arguments: the server's folder and the client's game folder (default run/server, run/client).
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3283;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class Play {
    private Play() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[server] %4$s: %5$s%n");
        Server server = new Server(new File(args.length > 0 ? args[0] : "run/server"));
        JavaPlugin plugin = server.loadPlugin();
        Path gameDir = Path.of(args.length > 1 ? args[1] : "run/client");
        Files.createDirectories(gameDir);
        class_310 client = new class_310(resourcePacks(gameDir));
        Player[] player = new Player[1];
        client.multiplayer = () -> server.getScheduler().runTask(plugin, () -> player[0] = join(server, plugin, client, "Player"));
        FabricLoader.launchClient(gameDir);
        client.method_1507(new class_442());

        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        serverThread.scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        Thread input = new Thread(() -> readButtons(client), "Input");
        input.setDaemon(true);
        input.start();

        String shown = "";
        Boolean frozen = null;
        while (client.isRunning()) {
            client.runTasks(50);
            String screen = describe(client.field_1755);
            if (!screen.equals(shown)) {
                System.out.print(screen);
                shown = screen;
            }
            if (player[0] != null && player[0].isOnline() && !Boolean.valueOf(player[0].getWalkSpeed() == 0f).equals(frozen)) {
                frozen = player[0].getWalkSpeed() == 0f;
                System.out.println("[server] " + player[0].getName() + (frozen ? " is frozen" : " is unfrozen"));
            }
        }
        System.out.println("[client] game closed");
        System.exit(0);
    }

    /**
     * Joins the client to the server as a player: what either sends on a plugin channel reaches
     * the other, the server's side on its ticks, the client's on its thread.
     */
    public static Player join(Server server, JavaPlugin plugin, class_310 client, String name) {
        Player[] joined = new Player[1];
        client.joinServer("localhost", new class_2535(reason -> {
            ClientPlayNetworking.disconnect();
            client.leaveServer();
            System.out.println("[client] disconnected: " + reason.getString());
            server.getScheduler().runTask(plugin, () -> server.quit(joined[0]));
        }));
        ClientPlayNetworking.connect(new ClientPlayNetworking.ServerLink() {
            @Override
            public boolean listens(String channel) {
                return server.getMessenger().getIncomingChannels().contains(channel);
            }

            @Override
            public void send(String channel, byte[] message) {
                server.getScheduler().runTask(plugin, () -> server.getMessenger().dispatchIncomingMessage(joined[0], channel, message));
            }
        });
        joined[0] = server.join(name, new Player.Connection() {
            @Override
            public void receive(String channel, byte[] message) {
                ClientPlayNetworking.receive(channel, message);
            }

            @Override
            public void chat(String message) {
                client.execute(() -> {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(message), false);
                });
            }

            @Override
            public void kicked(String reason) {
                ClientPlayNetworking.disconnect();
                client.execute(() -> {
                    client.leaveServer();
                    client.method_1507(null);
                    System.out.println("[client] kicked: " + reason);
                });
            }
        });
        return joined[0];
    }

    /** The packs in resourcepacks/, those named in options.txt's resourcePacks line enabled. */
    private static class_3283 resourcePacks(Path gameDir) throws Exception {
        List<String> ids = new ArrayList<>(List.of("vanilla", "fabric"));
        List<String> enabled = new ArrayList<>(ids);
        File[] packs = gameDir.resolve("resourcepacks").toFile().listFiles();
        if (packs != null) {
            for (File pack : packs) ids.add("file/" + pack.getName());
        }
        Path options = gameDir.resolve("options.txt");
        if (Files.exists(options)) {
            for (String line : Files.readAllLines(options)) {
                if (!line.startsWith("resourcePacks:")) continue;
                for (JsonElement id : JsonParser.parseString(line.substring("resourcePacks:".length())).getAsJsonArray()) {
                    if (ids.contains(id.getAsString()) && !enabled.contains(id.getAsString())) enabled.add(id.getAsString());
                }
            }
        }
        return new class_3283(ids, enabled);
    }

    private static void readButtons(class_310 client) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String label = line.trim();
                client.execute(() -> press(client.field_1755, label));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void press(class_437 screen, String label) {
        if (screen != null) {
            for (class_4185 button : screen.getButtons()) {
                if (button.method_25369().getString().equals(label)) {
                    button.method_25306();
                    if (!button.field_22763) System.out.println("[client] " + label + " is not active");
                    return;
                }
            }
        }
        System.out.println("[client] no button '" + label + "' on this screen");
    }

    /** The screen as a player sees it: title, the texts drawn and the buttons. */
    private static String describe(class_437 screen) {
        if (screen == null) return "== (no screen) ==\n";
        StringBuilder text = new StringBuilder("== " + screen.method_25440().getString() + " ==\n");
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 0f);
        for (String line : context.getTexts()) text.append("   ").append(line.replaceAll("§.", "")).append('\n');
        for (class_4185 button : screen.getButtons()) {
            text.append("   [").append(button.method_25369().getString()).append(button.field_22763 ? "]" : "] (inactive)").append('\n');
        }
        return text.toString();
    }
}
