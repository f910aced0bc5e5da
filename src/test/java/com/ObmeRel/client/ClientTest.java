package com.ObmeRel.client;

import static com.ObmeRel.TestSupport.CHANNEL;
import static com.ObmeRel.TestSupport.encode;
import static com.ObmeRel.TestSupport.jar;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import com.ObmeRel.IntegrityManager;

import host.Play;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3283;
import net.minecraft.class_442;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as onInitializeClient joins it, on payloads as the server sends them. */
class ClientTest {
    /**
     * JUnit gives each test its own folder, so one test's config, mods and plugin data never reach
     * another.
     */
    @TempDir
    Path dir;
    class_310 client;
    Server server;
    JavaPlugin plugin;
    /**
     * Filled only while joinRecording's link is connected; tests read the newest entries from the
     * end of the list.
     */
    final List<String> sent = new ArrayList<>();
    /**
     * The reason handed to the connection's disconnect callback in joinRecording, or null while
     * the client has not been disconnected.
     */
    String disconnected;

    void launch() throws Exception {
        // Only vanilla and fabric are enabled; file/x.zip is listed as available but stays off.
        client = new class_310(new class_3283(List.of("vanilla", "fabric", "file/x.zip"), List.of("vanilla", "fabric")));
        FabricLoader.launchClient(dir.resolve("client"));
    }

    /** Joined to a server that only records what the client sends. */
    void joinRecording() {
        client.joinServer("play.example", new class_2535(reason -> disconnected = reason.getString()));
        ClientPlayNetworking.connect(new ClientPlayNetworking.ServerLink() {
            public boolean listens(String channel) {
                // Answering true for every channel makes ClientPlayNetworking.canSend allow any
                // payload type.
                return true;
            }

            public void send(String channel, byte[] message) {
                // Each payload is decoded with the same limit encode uses, so sent holds protocol
                // strings such as DOWNLOAD_REQUIRED_MOD|m.
                sent.add(new class_2540(message).method_10800(1048576));
            }
        });
    }

    /**
     * The server is created only here, so tests that use joinRecording leave server null and pump
     * skips it.
     */
    Player joinServer() throws Exception {
        server = new Server(dir.resolve("server").toFile());
        plugin = server.loadPlugin();
        Player player = Play.join(server, plugin, client, "Alex");
        pump();
        return player;
    }

    void pump() throws Exception {
        // Each round finishes async work, ticks the server so tasks scheduled by Play.join deliver
        // client messages, and then runs the client's queue. A request and reply chain longer than
        // ten such hops would not settle before the test asserts.
        for (int i = 0; i < 10; i++) {
            if (server != null) {
                server.getScheduler().awaitAsyncTasks();
                server.tick();
            }
            client.runTasks();
        }
    }

    void fromServer(String channel, String data) {
        ClientPlayNetworking.receive(channel, encode(data));
        // The client's tasks are run so work the handler queued is done before the test asserts.
        client.runTasks();
    }

    void press(String label) throws Exception {
        client.field_1755.getButtons().stream().filter(b -> b.method_25369().getString().equals(label))
                .findFirst().orElseThrow().method_25306();
        pump();
    }

    List<String> drawn() {
        class_332 context = new class_332();
        // The texts come back with their § codes, so the assertions compare strings such as
        // §6localhost§r literally.
        client.field_1755.method_25394(context, 0, 0, 0f);
        return context.getTexts();
    }

    @Test
    void titleScreenShowsTheUpdateNoticeOnceWithItsThreeChoices() throws Exception {
        Path manifest = Files.writeString(dir.resolve("manifest.json"), "{\"latest\": \"3.0.10\", \"compatible\": {}}");
        Files.createDirectories(dir.resolve("client/config"));
        // Pointing update-url at a local file URI gives the update check a manifest that reports
        // 3.0.10 as the latest version.
        Files.writeString(dir.resolve("client/config/obmerel.properties"), "update-url=" + manifest.toUri() + "\n");
        launch();
        // Opening the title screen and running tasks is what swaps in UpdateScreen.
        client.method_1507(new class_442());
        client.runTasks();
        assertInstanceOf(UpdateScreen.class, client.field_1755);
        assertTrue(drawn().contains("New version available: 3.0.10"));
        press("Remind Later");
        assertInstanceOf(class_442.class, client.field_1755);

        // The notice is built by hand from here on, because the title screen shows it only once
        // per launch.
        client.method_1507(new UpdateScreen("3.0.10", ModClient.getUpdateChecker()));
        press("Don't ask again");
        assertFalse(ModClient.getUpdateChecker().isUpdateAvailable());
        // The choice must persist: ignore-updates=true is written to the properties file, not only
        // held in memory.
        assertTrue(Files.readString(dir.resolve("client/config/obmerel.properties")).contains("ignore-updates=true"));

        Files.createDirectories(dir.resolve("client/mods"));
        client.method_1507(new UpdateScreen("3.0.10", ModClient.getUpdateChecker()));
        press("Yes I agree");
        assertTrue(class_156.method_668().opened.contains(dir.resolve("client/mods").toString()));
        assertFalse(client.isRunning());
    }

    @Test
    void agreeingVerifiesThePlayerAndLeavingDisconnects() throws Exception {
        launch();
        Player alex = joinServer();
        assertInstanceOf(PrivacyScreen.class, client.field_1755);
        assertTrue(drawn().contains("This server (§6localhost§r) uses §bObmeRel§r."));
        // A walk speed of 0 shows the player is frozen until they agree; it is back to 0.2
        // afterwards.
        assertEquals(0f, alex.getWalkSpeed());
        press("Agree & Join");
        assertTrue(alex.getReceivedMessages().contains("§a[ObmeRel] Successfully Connected!"));
        assertEquals(0.2f, alex.getWalkSpeed());
        assertTrue(Files.readString(dir.resolve("server/plugins/ObmeRel/players-log.txt"))
                .contains("instance: " + Files.readString(dir.resolve("client/config/obmerel.properties")).split("instance-id=")[1].trim()));

        server.quit(alex);
        // Rejoining shows the privacy screen again; Leave Server must take the player offline and
        // leave method_1562 null.
        alex = Play.join(server, plugin, client, "Alex");
        pump();
        press("Leave Server");
        assertFalse(alex.isOnline());
        assertNull(client.method_1562());
    }

    @Test
    void integrityAnswerMatchesTheServersJarsAndSplitsLargeLists() throws Exception {
        // 2000 slots give 1000 name, content pairs; the long class names make the hash list too
        // large for one message.
        String[] entries = new String[2000];
        for (int i = 0; i < entries.length; i += 2) {
            entries[i] = "com/example/mod/SomeRatherLongClassName" + i + ".class";
            entries[i + 1] = "content " + i;
        }
        Path serverJar = jar(dir.resolve("server/plugins/ObmeRel/required-mods/big.jar"), "bigmod", entries);
        Files.createDirectories(dir.resolve("client/mods"));
        // An identical copy in the client's mods folder makes verification pass.
        Files.copy(serverJar, dir.resolve("client/mods/big.jar"));
        launch();
        Player alex = joinServer();
        press("Agree & Join");
        assertTrue(alex.getReceivedMessages().contains("§a[ObmeRel] Successfully Connected!"));

        joinRecording();
        fromServer(CHANNEL, "INTEGRITY_REQUEST|ALL");
        Map<String, String> expected = IntegrityManager.getClassHashesFromJar(serverJar.toFile());
        int pairs = 0;
        // The first message and the two END messages are skipped; each message in between carries
        // name:hash pairs, comma-separated, in its fourth |-separated field.
        for (String message : sent.subList(1, sent.size() - 2)) {
            // Each message must stay below 32767 bytes once UTF-8 encoded.
            assertTrue(message.getBytes(StandardCharsets.UTF_8).length < 32767);
            for (String pair : message.split("\\|")[3].split(",")) {
                assertEquals(expected.get(pair.split(":")[0]), pair.split(":")[1]);
                pairs++;
            }
        }
        // More than four messages means the pairs were split over at least two data messages.
        assertTrue(sent.size() > 4);
        // Together with the per-pair checks above, the number of pairs must equal the number of
        // class hashes in the server's jar.
        assertEquals(expected.size(), pairs);
        assertEquals(List.of("INTEGRITY_RESPONSE|END|bigmod", "INTEGRITY_RESPONSE|END_ALL"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    void autoAdjustDisablesBannedModsAndDownloadsRequiredOnes() throws Exception {
        Path required = jar(dir.resolve("server/plugins/ObmeRel/required-mods/req.jar"), "reqmod", "r.class", "R");
        // req.jar exists only on the server, while cheat.jar is also copied to the client, so the
        // adjust screen lists one banned mod and one missing mod.
        Path banned = jar(dir.resolve("server/plugins/ObmeRel/banned-mods/cheat.jar"), "cheat", "c.class", "C");
        Files.createDirectories(dir.resolve("client/mods"));
        Files.copy(banned, dir.resolve("client/mods/cheat.jar"));
        launch();
        joinServer();
        press("Agree & Join");
        assertInstanceOf(AdjustModsScreen.class, client.field_1755);
        // The client's copy is byte-for-byte the banned jar, hence similarity 100%.
        assertTrue(drawn().contains("§c• cheat §7(Auto-Disable, similarity: 100%)"));
        press("Auto Adjust");
        // The banned jar is moved into a subfolder rather than deleted, and the required jar is
        // downloaded unchanged.
        assertTrue(Files.exists(dir.resolve("client/mods/obmerel temp disabled/cheat.jar")));
        assertFalse(Files.exists(dir.resolve("client/mods/cheat.jar")));
        assertArrayEquals(Files.readAllBytes(required), Files.readAllBytes(dir.resolve("client/mods/req.jar")));
        press("Quit Game");
        assertFalse(client.isRunning());
    }

    @Test
    void failedDownloadsShowTheErrorAndOnlyDisconnect() throws Exception {
        launch();
        joinRecording();
        // A download that starts, receives one data chunk and then fails.
        String partial = "START_MOD_DOWNLOAD|m|m.jar|10\nMOD_DOWNLOAD_DATA|m|0|aGVsbG8=\nMOD_DOWNLOAD_ERROR|m|Stream closed";
        // Three failures are tried in turn: the server reporting the file missing, a name that
        // climbs out with ../, and the interrupted transfer above.
        for (String failure : List.of("MOD_DOWNLOAD_ERROR|m|Mod file not found on server", "START_MOD_DOWNLOAD|m|../m.jar|10", partial)) {
            // Each round resends a failure with m missing and nothing banned, so the adjust screen
            // opens afresh.
            fromServer(CHANNEL, "VERIFICATION_FAILED|MISSING|m:m.jar:10|BANNED|NONE");
            press("Auto Adjust");
            assertEquals("DOWNLOAD_REQUIRED_MOD|m", sent.get(sent.size() - 1));
            for (String message : failure.split("\n")) fromServer(CHANNEL, message);
            assertTrue(drawn().contains("Adjustment Failed"));
            // After any of the failures, Disconnect is the only button left.
            assertEquals(List.of("Disconnect"), client.field_1755.getButtons().stream().map(b -> b.method_25369().getString()).toList());
        }
        // From client/mods, ../m.jar would resolve to client/m.jar, so neither that escaped file
        // nor a partial jar in mods may exist.
        assertFalse(Files.exists(dir.resolve("client/m.jar")));
        assertFalse(Files.exists(dir.resolve("client/mods/m.jar")));
        press("Disconnect");
        assertEquals("Verification failed. Missing or banned mods.", disconnected);
    }

    @Test
    void downloadChannelSavesFilesInsideItsFolderOnly() throws Exception {
        launch();
        joinRecording();
        fromServer("obmerel:download", "DOWNLOAD_START|shot.txt|5");
        fromServer("obmerel:download", "DOWNLOAD_DATA|shot.txt|" + Base64.getEncoder().encodeToString("hello".getBytes()));
        fromServer("obmerel:download", "DOWNLOAD_END|shot.txt");
        assertEquals("hello", Files.readString(dir.resolve("client/ObmeRelDownloads/shot.txt")));
        assertTrue(client.field_1724.getChat().contains("§6[ObmeRel] Local copy saved to ObmeRelDownloads/§fshot.txt"));
        // ../escape.txt would resolve from ObmeRelDownloads to client/escape.txt, so the start
        // must be refused and nothing written.
        fromServer("obmerel:download", "DOWNLOAD_START|../escape.txt|5");
        assertFalse(Files.exists(dir.resolve("client/escape.txt")));
    }

    @Test
    void threadStartedAfterStartUpIsReportedLiveAndKicked() throws Exception {
        launch();
        // The latch keeps the injected thread alive throughout the join, so it is running when the
        // mod checks threads.
        CountDownLatch done = new CountDownLatch(1);
        Thread injected = new Thread(() -> {
            try {
                done.await();
            } catch (InterruptedException ignored) {
            }
        });
        injected.start();
        try {
            Player alex = joinServer();
            press("Agree & Join");
            assertTrue(alex.getKickReason().contains("Unauthorized 3rd-party thread injection"));
        } finally {
            // Releasing and joining the thread in finally stops it from outliving a failed test.
            done.countDown();
            injected.join();
        }
    }
}
