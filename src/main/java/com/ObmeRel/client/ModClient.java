/*
 * Runs the client half of the verification protocol over pipe-separated text messages. At start-up
 * it registers the payload types, loads or creates the properties file with a persistent instance
 * id, and records the suspicious threads already running as a baseline. Each received message runs
 * through client.execute and is dispatched on its first field. A handshake start leads to consent
 * and then the signed handshake and scan report; an integrity request streams hashes in
 * size-limited chunks; a failure report opens AdjustModsScreen, which then gets the download
 * messages.
 */
package com.ObmeRel.client;

import com.ObmeRel.IntegrityManager;
import com.ObmeRel.ServerSecurityHelper;
import com.ObmeRel.networking.DownloadPayload;
import com.ObmeRel.networking.ObmeRelPayload;
import com.ObmeRel.networking.UploadPayload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * The client entrypoint: registers the payloads, keeps the client's config file and answers what
 * the server sends on obmerel:connection.
 */
@Environment(EnvType.CLIENT)
public class ModClient implements ClientModInitializer {
    public static final String MOD_ID = "obmerel";
    /**
     * Each message stays under the game's 32767-byte client-to-server payload limit.
     */
    private static final int MAX_PAYLOAD_BYTES = 32000;

    /**
     * Shared with the client UpdateChecker, which changes it in place and persists it through
     * saveConfig.
     */
    private static final Properties config = new Properties();
    private static Path configFile;
    private static UpdateChecker updateChecker;
    private static boolean shownUpdateScreen = false;
    /**
     * Suspicious threads found at start-up: entry class name to class file hash.
     */
    private static Map<String, String> baselineThreads = Map.of();

    @Override
    public void onInitializeClient() {
        // The two directions are registered separately, so ObmeRelPayload appears once for each; a
        // type must be registered before any receiver or send uses it.
        PayloadTypeRegistry.playS2C().register(ObmeRelPayload.TYPE, ObmeRelPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DownloadPayload.TYPE, DownloadPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ObmeRelPayload.TYPE, ObmeRelPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(UploadPayload.TYPE, UploadPayload.CODEC);
        DownloadHandler.register();

        // The config loads before the update checker, which reads update-url and ignore-updates
        // from it. The baseline scan runs here so that sendScanReport can tell apart the threads
        // that start later.
        loadConfig();
        updateChecker = new UpdateChecker(config, getModVersion());
        baselineThreads = findSuspiciousThreads();

        ClientPlayNetworking.registerGlobalReceiver(ObmeRelPayload.TYPE, (payload, context) -> {
            class_310 client = context.client();
            // Handing the work to client.execute makes handlePayload, and any screen it opens, run
            // through the client's task queue rather than inside the receiver.
            client.execute(() -> handlePayload(client, payload.data()));
        });
    }

    public static UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public static boolean hasShownUpdateScreen() {
        return shownUpdateScreen;
    }

    public static void setShownUpdateScreen(boolean shown) {
        shownUpdateScreen = shown;
    }

    /**
     * Reads obmerel.properties from the config folder: the update URL, ignore-updates and the
     * instance id, a random UUID made on the first start.
     */
    private static void loadConfig() {
        configFile = FabricLoader.getInstance().getConfigDir().resolve("obmerel.properties");
        config.clear();
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile, StandardCharsets.UTF_8)) {
                config.load(reader);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        config.putIfAbsent("update-url", "");
        config.putIfAbsent("ignore-updates", "false");
        // Made once and persisted, so later starts send the same id; with auto-auth on, the server
        // binds usernames to it.
        if (config.getProperty("instance-id", "").isBlank()) {
            config.setProperty("instance-id", UUID.randomUUID().toString());
        }
        saveConfig();
    }

    static void saveConfig() {
        try (Writer writer = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
            config.store(writer, "ObmeRel client");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getModVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    private static void send(String data) {
        // Messages are dropped silently when the connection cannot carry this payload type.
        if (ClientPlayNetworking.canSend(ObmeRelPayload.TYPE)) {
            ClientPlayNetworking.send(new ObmeRelPayload(data));
        }
    }

    private static void handlePayload(class_310 client, String data) {
        // split drops trailing empty strings, so the length checks below guard the indexes. For
        // example, VERIFICATION_FAILED|MISSING|NONE|BANNED|NONE gives five parts, with the missing
        // list at 2 and the banned list at 4.
        String[] parts = data.split("\\|");
        switch (parts[0]) {
            case "HANDSHAKE_START_V2" -> {
                if (parts.length >= 3) startConsent(client, parts[1], parts[2]);
            }
            case "INTEGRITY_REQUEST" -> sendIntegrityHashes();
            case "VERIFICATION_FAILED" -> {
                if (parts.length >= 5) openAdjustModsScreen(client, parts[2], parts[4]);
            }
            case "START_MOD_DOWNLOAD", "MOD_DOWNLOAD_DATA", "MOD_DOWNLOAD_END", "MOD_DOWNLOAD_ERROR" -> {
                if (client.field_1755 instanceof AdjustModsScreen screen) screen.handleDownloadPacket(data);
            }
            default -> { }
        }
    }

    private static void startConsent(class_310 client, String challenge, String pepper) {
        // Tells the server that consent is pending; the server tests show a kick when no answer
        // follows within about twenty seconds.
        send("PRIVACY_PENDING");
        class_642 server = client.method_1558();
        // Nothing is sent when the player declines; on agreement the handshake goes first and the
        // scan report after it.
        client.method_1507(new PrivacyScreen(challenge, server != null ? server.field_3761 : "", agreed -> {
            if (agreed) {
                sendHandshake(client, challenge, pepper);
                sendScanReport(challenge, pepper);
            }
        }));
    }

    private static void sendHandshake(class_310 client, String challenge, String pepper) {
        String mods = FabricLoader.getInstance().getAllMods().stream()
                .map(mod -> mod.getMetadata().getId()).collect(Collectors.joining(","));
        Collection<String> enabled = client.method_1520().method_29210();
        String activePacks = String.join(",", enabled);
        // Inactive packs are the ids from method_29206 that are not enabled, so the two lists
        // never share an id.
        String inactivePacks = client.method_1520().method_29206().stream()
                .filter(id -> !enabled.contains(id)).collect(Collectors.joining(","));
        String instanceId = config.getProperty("instance-id");
        // The server rebuilds this exact concatenation, so changing the order, a separator or a
        // list here breaks every handshake.
        String hash = ServerSecurityHelper.calculateHash(challenge + ServerSecurityHelper.getSecurityKey() + pepper
                + mods + activePacks + inactivePacks + instanceId);
        // Field order is type, instance id, hash, mods, active packs, inactive packs, version; an
        // empty list becomes an empty field between two pipes.
        send(String.join("|", "HANDSHAKE_RESPONSE_V3", instanceId, hash, mods, activePacks, inactivePacks, getModVersion()));
    }

    /**
     * Sends the start-up suspicious threads, those found since, and the end of the scan, each
     * signed with the challenge, the shared key and the pepper.
     */
    private static void sendScanReport(String challenge, String pepper) {
        Map<String, String> live = findSuspiciousThreads();
        // Removing the baseline keys leaves only entry classes that appeared after start-up. This
        // edits the fresh TreeMap returned by findSuspiciousThreads, not the baseline.
        live.keySet().removeAll(baselineThreads.keySet());
        List<String> payloads = new ArrayList<>();
        if (!baselineThreads.isEmpty()) payloads.add("BASELINE_CLASS_HASHES|" + joinPairs(baselineThreads));
        if (!live.isEmpty()) payloads.add("LIVE_CLASS_HASHES|" + joinPairs(live));
        payloads.add("MEMORY_SCAN_COMPLETE");
        for (String payload : payloads) {
            // Each signature covers the text before |SECURE|, then the challenge, key and pepper.
            // So MEMORY_SCAN_COMPLETE, which is always sent even when both maps are empty, is
            // signed over itself plus those three.
            send(payload + "|SECURE|" + ServerSecurityHelper.calculateHash(payload + challenge + ServerSecurityHelper.getSecurityKey() + pepper));
        }
    }

    private static String joinPairs(Map<String, String> pairs) {
        return pairs.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(","));
    }

    /**
     * A thread's entry class is the outermost frame of its stack that is neither the JDK's nor a
     * lambda; it is suspicious when its code source is not the file of a loaded mod.
     */
    private static Map<String, String> findSuspiciousThreads() {
        Set<Path> modFiles = new HashSet<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Paths are made absolute and normalized so that they compare equal to a code-source
            // location converted the same way.
            for (Path path : mod.getOrigin().getPaths()) modFiles.add(path.toAbsolutePath().normalize());
        }
        Map<String, String> suspicious = new TreeMap<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String entryClass = null;
            StackTraceElement[] stack = thread.getValue();
            // Walks from the last frame, the thread's first call, toward the top. It stops at the
            // first class outside java., javax., jdk. and sun. that is not a lambda. A stack made
            // only of such frames leaves no entry class, and the thread is skipped.
            for (int i = stack.length - 1; i >= 0 && entryClass == null; i--) {
                String name = stack[i].getClassName();
                if (!name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("jdk.")
                        && !name.startsWith("sun.") && !name.contains("$$Lambda")) {
                    entryClass = name;
                }
            }
            if (entryClass == null || suspicious.containsKey(entryClass)) continue;
            // The thread's context loader is tried first; when the thread has none, this class's
            // own loader is used.
            ClassLoader loader = thread.getKey().getContextClassLoader() != null
                    ? thread.getKey().getContextClassLoader() : ModClient.class.getClassLoader();
            try {
                Class<?> type = Class.forName(entryClass, false, loader);
                CodeSource source = type.getProtectionDomain().getCodeSource();
                // A class whose code source is a loaded mod's file is skipped; a null code source
                // falls through and the class is hashed.
                if (source != null && modFiles.contains(Path.of(source.getLocation().toURI()).toAbsolutePath().normalize())) {
                    continue;
                }
                // A class from the bootstrap loader reports null, so the system loader is used to
                // find its class file.
                ClassLoader definer = type.getClassLoader() != null ? type.getClassLoader() : ClassLoader.getSystemClassLoader();
                try (InputStream in = definer.getResourceAsStream(entryClass.replace('.', '/') + ".class")) {
                    // A class with no readable class file ends in the catch below and stays out of
                    // the map.
                    byte[] bytes = in.readAllBytes();
                    suspicious.put(entryClass, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
                }
            } catch (Exception | LinkageError e) {
                // A class that cannot be found by name has no class file to hash.
            }
        }
        return suspicious;
    }

    /**
     * Answers INTEGRITY_REQUEST|ALL with the SHA-256 of each mod jar and of each of its entries.
     */
    private static void sendIntegrityHashes() {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Only the first origin path is checked, and a mod that is not loaded from a .jar file
            // sends nothing at all.
            File jar = mod.getOrigin().getPaths().get(0).toFile();
            if (!jar.isFile() || !jar.getName().toLowerCase().endsWith(".jar")) continue;
            String id = mod.getMetadata().getId();
            send("INTEGRITY_RESPONSE|START|" + id + "|" + IntegrityManager.calculateFileHash(jar));
            String prefix = "INTEGRITY_RESPONSE|DATA|" + id + "|";
            // Sizes are counted in UTF-8 bytes because the limit applies to the encoded message;
            // each pair counts one extra byte for its comma.
            int prefixBytes = prefix.getBytes(StandardCharsets.UTF_8).length;
            StringBuilder chunk = new StringBuilder();
            int chunkBytes = prefixBytes;
            for (Map.Entry<String, String> entry : IntegrityManager.getClassHashesFromJar(jar).entrySet()) {
                String pair = entry.getKey() + ":" + entry.getValue();
                int pairBytes = pair.getBytes(StandardCharsets.UTF_8).length + 1;
                // Sends the chunk before a pair would pass MAX_PAYLOAD_BYTES, but never sends an
                // empty chunk, so a single oversized pair still goes out alone. With a 30-byte
                // prefix and pairs counted as 101 bytes, a chunk holds 316 pairs: 30 + 316 × 101 =
                // 31946, and one more pair would make 32047.
                if (chunk.length() > 0 && chunkBytes + pairBytes > MAX_PAYLOAD_BYTES) {
                    send(prefix + chunk);
                    chunk.setLength(0);
                    chunkBytes = prefixBytes;
                }
                if (chunk.length() > 0) chunk.append(',');
                chunk.append(pair);
                chunkBytes += pairBytes;
            }
            if (chunk.length() > 0) send(prefix + chunk);
            send("INTEGRITY_RESPONSE|END|" + id);
        }
        send("INTEGRITY_RESPONSE|END_ALL");
    }

    /**
     * Missing mods come as id:file:size, banned ones as clientId:bannedId:similarity; NONE is an
     * empty list.
     */
    private static void openAdjustModsScreen(class_310 client, String missingList, String bannedList) {
        List<AdjustModsScreen.MissingMod> missing = new ArrayList<>();
        if (!missingList.equals("NONE")) {
            // For reqmod:req.jar:1234 the id is reqmod, the file is req.jar and the size is 1234.
            // Cutting at the first and last colon lets the file name itself contain colons.
            for (String item : missingList.split(",")) {
                int first = item.indexOf(':');
                int last = item.lastIndexOf(':');
                missing.add(new AdjustModsScreen.MissingMod(item.substring(0, first), item.substring(first + 1, last),
                        Long.parseLong(item.substring(last + 1))));
            }
        }
        List<AdjustModsScreen.BannedMod> banned = new ArrayList<>();
        if (!bannedList.equals("NONE")) {
            for (String item : bannedList.split(",")) {
                // For renamed:bad:100.0 the client id is renamed, the banned id is bad and the
                // similarity is 100.0.
                String[] fields = item.split(":");
                banned.add(new AdjustModsScreen.BannedMod(fields[0], fields[1], Double.parseDouble(fields[2])));
            }
        }
        client.method_1507(new AdjustModsScreen(missing, banned));
    }
}
