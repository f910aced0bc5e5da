/*
 * Runs the server side of a plugin-message exchange on the "obmerel:connection" channel that
 * decides whether a joining player is let in. startHandshake sends a random challenge and pepper.
 * The client's handshake response must carry a hash over those values, a server key and its
 * reported mod and resource-pack lists; only a matching response goes on to a version check, an
 * optional per-mod integrity exchange, auto-auth, and the banned and required mod and pack checks.
 * A player becomes verified only after that handshake and a signed MEMORY_SCAN_COMPLETE have both
 * arrived, in either order, and the protection manager is then lifted for them. All per-player
 * progress lives in UUID-keyed sets and maps that removeVerified clears together, and every
 * message in either direction is a UTF-8 string prefixed with a VarInt length.
 */
package com.ObmeRel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * Bukkit hands this listener raw plugin-message bytes for each channel it is registered on;
 * onPluginMessageReceived ignores any channel other than "obmerel:connection".
 */
public class ConnectionEstablisher implements PluginMessageListener {

    private final JavaPlugin plugin;
    private final Logger logger;
    private final PlayerLogger playerLogger;
    private final ObmeRelLogger obmeRelLogger;
    /**
     * Holds players who have passed both the handshake and the memory scan; entries are added in
     * two places and removed only by removeVerified.
     */
    private final Set<UUID> verifiedPlayers = new HashSet<>();
    /**
     * Mod and active-pack lists are stored by proceedVerifiedHandshake once the checks pass;
     * getMods and getPacks return null before that.
     */
    private final Map<UUID, List<String>> playerMods = new HashMap<>();
    private final Map<UUID, List<String>> playerPacks = new HashMap<>();
    /**
     * Filled by the V3 handshake branch as soon as the hash matches, before the version and
     * integrity checks run, so it can hold a list for a player who is later kicked.
     */
    private final Map<UUID, List<String>> playerInactivePacks = new HashMap<>();
    /**
     * Challenge and pepper are put together in startHandshake and removed together in
     * removeVerified, so both maps always have the same keys.
     */
    private final Map<UUID, String> pendingChallenges = new HashMap<>();
    private final Map<UUID, String> pendingPeppers = new HashMap<>();
    /**
     * pendingPrivacy marks a player whose client reported PRIVACY_PENDING; privacyTimerScheduled
     * makes sure repeated reports queue only one timeout task.
     */
    private final Set<UUID> pendingPrivacy = new HashSet<>();
    private final Set<UUID> privacyTimerScheduled = new HashSet<>();
    /**
     * Players who were sent a VERIFICATION_FAILED list of missing or banned mods and have not been
     * verified.
     */
    private final Set<UUID> pendingDownloads = new HashSet<>();
    /**
     * The scan and the handshake can finish in either order: pendingMemoryScan means the handshake
     * finished first and is waiting for the scan, and completedMemoryScans means the scan finished
     * first.
     */
    private final Set<UUID> pendingMemoryScan = new HashSet<>();
    private final Set<UUID> completedMemoryScans = new HashSet<>();
    /**
     * Mixed into every expected hash in this class, but not included in any message this class
     * sends, so a client can only match a hash if it holds the same key.
     */
    private final String SERVER_SECRET = ServerSecurityHelper.getSecurityKey();
    private final DataManager dataManager;
    private final UpdateChecker updateChecker;
    private final ProtectionManager protectionManager;
    private final IntegrityManager integrityManager;
    private final SuspiciousThreadLogger threadLogger;
    /**
     * Handshakes that passed the hash and version checks and are now collecting per-mod integrity
     * hashes from the client before proceedVerifiedHandshake runs.
     */
    private final Map<UUID, PendingHandshake> pendingIntegrityChecks = new HashMap<>();

    public ConnectionEstablisher(JavaPlugin plugin, Logger logger, PlayerLogger playerLogger, ObmeRelLogger obmeRelLogger,
            DataManager dataManager, UpdateChecker updateChecker, ProtectionManager protectionManager, IntegrityManager integrityManager,
            SuspiciousThreadLogger threadLogger) {
        this.plugin = plugin;
        this.logger = logger;
        this.playerLogger = playerLogger;
        this.obmeRelLogger = obmeRelLogger;
        this.dataManager = dataManager;
        this.updateChecker = updateChecker;
        this.protectionManager = protectionManager;
        this.integrityManager = integrityManager;
        this.threadLogger = threadLogger;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public boolean isVerified(UUID uuid) {
        return verifiedPlayers.contains(uuid);
    }

    /**
     * Drops the player from all twelve per-player collections, so a later startHandshake creates a
     * fresh challenge and the whole verification starts over.
     */
    public void removeVerified(UUID uuid) {
        verifiedPlayers.remove(uuid);
        pendingPrivacy.remove(uuid);
        privacyTimerScheduled.remove(uuid);
        pendingDownloads.remove(uuid);
        playerMods.remove(uuid);
        playerPacks.remove(uuid);
        playerInactivePacks.remove(uuid);
        pendingChallenges.remove(uuid);
        pendingPeppers.remove(uuid);
        pendingIntegrityChecks.remove(uuid);
        pendingMemoryScan.remove(uuid);
        completedMemoryScans.remove(uuid);
    }

    public boolean isPendingPrivacy(UUID uuid) {
        return pendingPrivacy.contains(uuid);
    }

    public boolean isPendingDownload(UUID uuid) {
        return pendingDownloads.contains(uuid);
    }
    
    public boolean isPendingMemoryScan(UUID uuid) {
        return pendingMemoryScan.contains(uuid);
    }

    public void removePendingMemoryScan(UUID uuid) {
        pendingMemoryScan.remove(uuid);
    }

    public void clearPendingDownloads(UUID uuid) {
        pendingDownloads.remove(uuid);
    }

    public boolean isPendingIntegrity(UUID uuid) {
        return pendingIntegrityChecks.containsKey(uuid);
    }

    /**
     * Returns the stored list itself, or null if none has been recorded for this player.
     */
    public List<String> getMods(UUID uuid) {
        return playerMods.get(uuid);
    }

    public List<String> getPacks(UUID uuid) {
        return playerPacks.get(uuid);
    }

    public List<String> getInactivePacks(UUID uuid) {
        return playerInactivePacks.get(uuid);
    }

    /**
     * Reuses an existing challenge and pepper, so sending the start again does not invalidate a
     * response the client may already be computing against the earlier values.
     */
    public void startHandshake(Player player) {
        String challenge = pendingChallenges.get(player.getUniqueId());
        String pepper = pendingPeppers.get(player.getUniqueId());
        
        if (challenge == null) {
            challenge = UUID.randomUUID().toString();
            // The pepper is the first 8 characters of a random UUID string, which are 8 hex digits
            // because the first hyphen sits at index 8.
            pepper = UUID.randomUUID().toString().substring(0, 8);
            pendingChallenges.put(player.getUniqueId(), challenge);
            pendingPeppers.put(player.getUniqueId(), pepper);
        }
        // The client receives "HANDSHAKE_START_V2|<challenge>|<pepper>" and must echo a hash built
        // from both values.
        sendPluginMessage(player, "HANDSHAKE_START_V2|" + challenge + "|" + pepper);
    }

    /**
     * Frames the UTF-8 bytes of the message with a VarInt byte count, the same layout readString
     * expects on incoming messages; for example "HI" goes out as bytes 0x02 'H' 'I'.
     */
    private void sendPluginMessage(Player player, String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);
        try {
            writeVarInt(out, data.length);
            out.write(data);
            player.sendPluginMessage(plugin, "obmerel:connection", byteStream.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes 7 bits per byte, low bits first, setting the high bit on every byte except the last;
     * for example 300 becomes 0xAC (44 with the high bit set) and then 0x02.
     */
    private void writeVarInt(DataOutputStream out, int value) throws IOException {
        // The -128 mask is non-zero while any bit above the low 7 is set; the unsigned shift lets
        // a negative value end after 5 bytes instead of looping forever.
        while ((value & -128) != 0) {
            out.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Returns the SHA-512 digest of the UTF-8 text as 128 lowercase hex characters, two per byte
     * of the 64-byte digest.
     */
    private String calculateHash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                // Integer.toHexString drops leading zeros, so a byte such as 0x0A would give "a";
                // the added '0' keeps it at two characters, "0a".
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Returns null only if the runtime has no SHA-512 provider.
            return null;
        }
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!channel.equals("obmerel:connection")) return;
        
        try (ByteArrayInputStream bais = new ByteArrayInputStream(message);
             DataInputStream dis = new DataInputStream(bais)) {
            
            // Any framing error, such as a bad VarInt or a length that runs past the message,
            // throws and is handled by the outer catch, which logs it.
            String data = readString(dis);

            // The client is showing its privacy notice; the player is marked as pending and a
            // single timeout is queued that kicks them unless a completed handshake clears the
            // mark first.
            if (data.equals("PRIVACY_PENDING")) {
                UUID uuid = player.getUniqueId();
                pendingPrivacy.add(uuid);
                if (!privacyTimerScheduled.contains(uuid)) {
                    privacyTimerScheduled.add(uuid);
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Checked when the task fires, because proceedVerifiedHandshake removes
                        // the player from pendingPrivacy once the handshake passes, and a player
                        // who has already left needs no kick.
                        if (pendingPrivacy.contains(uuid) && player.isOnline()) {
                            kickPlayer(player, 
                                "§cObmeRel: Privacy consent timed out.\n" +
                                "§fYou must accept the privacy notice within §e20 seconds§f to join this server.");
                            pendingPrivacy.remove(uuid);
                            privacyTimerScheduled.remove(uuid);
                        }
                    }, 400L);
                }
                return;
            }


            // ==========================================
            // RUNTIME MEMORY SCAN (signed payloads)
            // ==========================================
            if (data.startsWith("GHOST_INJECTION_DETECTED") || data.startsWith("MEMORY_SCAN_COMPLETE") || data.startsWith("LIVE_CLASS_HASHES|") || data.startsWith("BASELINE_CLASS_HASHES|")) {
                // lastIndexOf takes the final marker, so the signed payload may itself contain
                // "|SECURE|"; everything after the marker is the hash.
                int secureIndex = data.lastIndexOf("|SECURE|");
                if (secureIndex == -1) {
                    plugin.getLogger().warning("Unsecured payload from " + player.getName() + " -> dropped!");
                    kickPlayer(player, "§cObmeRel Security Violation: Unsigned Payload");
                    return;
                }
                
                String originalPayload = data.substring(0, secureIndex);
                // 8 is the length of "|SECURE|"; for example "MEMORY_SCAN_COMPLETE|SECURE|ab12"
                // splits into "MEMORY_SCAN_COMPLETE" and "ab12".
                String providedHash = data.substring(secureIndex + 8);
                
                String challenge = pendingChallenges.get(player.getUniqueId());
                String pepper = pendingPeppers.get(player.getUniqueId());
                // Without an active challenge the signature cannot be checked, so the payload is
                // dropped silently, without a kick.
                if (challenge == null || pepper == null) return;
                
                // The signature covers payload, then challenge, then server key, then pepper, in
                // that order; the client must concatenate them the same way.
                String expectedHash = ServerSecurityHelper.calculateHash(originalPayload + challenge + SERVER_SECRET + pepper);
                if (!expectedHash.equals(providedHash)) {
                    plugin.getLogger().warning("Payload signature mismatch from " + player.getName());
                    kickPlayer(player, "§cObmeRel Security Violation: Payload Signature Mismatch");
                    return;
                }

                // Process the secured payload:
                if (originalPayload.startsWith("GHOST_INJECTION_DETECTED")) {
                    boolean allow3rdParty = plugin.getConfig().getBoolean("allow-3rd-party-injection", false);
                    if (!allow3rdParty) {
                        kickPlayer(player, "§cObmeRel Anti-Cheat\n§fUnauthorized 3rd-party thread injection detected!\n§ePlease RESTART your Minecraft client completely to join.");
                        String msg = "Player " + player.getName() + " was kicked for real-time runtime ghost client injection!";
                        plugin.getLogger().warning(msg);
                        obmeRelLogger.log(msg);
                    }
                    return;
                } else if (originalPayload.equals("MEMORY_SCAN_COMPLETE")) {
                    // Recorded even if the handshake is not finished yet, so
                    // proceedVerifiedHandshake can complete verification later without waiting for
                    // another scan.
                    completedMemoryScans.add(player.getUniqueId());
                    // Set only by proceedVerifiedHandshake, so this branch verifies the player
                    // only when the handshake has already passed every check.
                    if (pendingMemoryScan.contains(player.getUniqueId())) {
                        pendingMemoryScan.remove(player.getUniqueId());
                        verifiedPlayers.add(player.getUniqueId());
                        // The lift is scheduled as a task on the server's main thread rather than
                        // run inline in this handler.
                        Bukkit.getScheduler().runTask(plugin, () -> protectionManager.lift(player));

                        FileConfiguration config = plugin.getConfig();
                        boolean autoAuth = config.getBoolean("auto-auth", false);
                        player.sendMessage(autoAuth ? "§a[ObmeRel] Authorization Successful!" : "§a[ObmeRel] Successfully Connected!");
                        // The setting defaults to true, so the success line is written to the
                        // ObmeRel log only when filtering is switched off in the config.
                        if (!plugin.getConfig().getBoolean("filter-join-leave-messages", true)) {
                            obmeRelLogger.log(player.getName() + (autoAuth ? " authorized successfully" : " logged in successfully"));
                        }
                    }
                    return;
                } else if (originalPayload.startsWith("LIVE_CLASS_HASHES|") || originalPayload.startsWith("BASELINE_CLASS_HASHES|")) {
                    // LIVE lists classes run by threads started after the scan baseline, BASELINE
                    // lists classes seen when scanning began; both share the checks below and
                    // differ only in the last step.
                    boolean isLive = originalPayload.startsWith("LIVE_CLASS_HASHES|");
                    boolean allow3rdParty = plugin.getConfig().getBoolean("allow-3rd-party-injection", false);
                    List<String> whitelist = plugin.getConfig().getStringList("whitelisted-threads");
                    List<String> blacklist = plugin.getConfig().getStringList("blacklisted-threads");
                    String payload = originalPayload.substring(isLive ? "LIVE_CLASS_HASHES|".length() : "BASELINE_CLASS_HASHES|".length());
                    // The list has the form "com.a.Foo:hash1,com.b.Bar:hash2"; the first kick
                    // returns and stops the loop, so later entries are not checked.
                    String[] classPairs = payload.split(",");
                    for (String pair : classPairs) {
                        String[] kv = pair.split(":");
                        // A pair without exactly one colon is skipped, so a hash that contains ':'
                        // leaves its class unchecked.
                        if (kv.length != 2) continue;
                        String className = kv[0];
                        String classHash = kv[1];
                        
                        boolean isWhitelisted = false;
                        for (String w : whitelist) {
                            // Prefix match: a whitelist entry "com.example." covers
                            // "com.example.Worker" and every class below that package.
                            if (className.startsWith(w)) {
                                isWhitelisted = true;
                                break;
                            }
                        }
                        // Whitelisted classes skip every later check, including the garbage-name
                        // and blacklist checks.
                        if (isWhitelisted) continue;
                        
                        // 1. Garbage Detection (bypasses 3rd-party permission if true)
                        if (isGhostClientGarbage(className)) {
                            kickPlayer(player, "§cObmeRel Anti-Cheat\n§fObfuscated/Malicious thread injection detected!");
                            String msg = "Player " + player.getName() + " was kicked! Obfuscated ghost client thread detected: " + className;
                            plugin.getLogger().warning(msg);
                            obmeRelLogger.log(msg);
                            return;
                        }
                        
                        // 2. Blacklist Detection (bypasses 3rd-party permission if true)
                        boolean isBlacklisted = false;
                        for (String b : blacklist) {
                            if (className.startsWith(b)) {
                                isBlacklisted = true;
                                break;
                            }
                        }
                        if (isBlacklisted) {
                            kickPlayer(player, "§cObmeRel Anti-Cheat\n§fBlacklisted injection detected in memory!");
                            plugin.getLogger().warning("Player " + player.getName() + " was kicked! Blacklisted thread spawned executing class: " + className);
                            return;
                        }
                        
                        // 3. Banned mod class hash check in RAM
                        String expectedClassFile = className.replace('.', '/') + ".class";
                        for (Map.Entry<String, IntegrityManager.ModIntegrityInfo> entry : integrityManager.getBannedMods().entrySet()) {
                            IntegrityManager.ModIntegrityInfo info = entry.getValue();
                            String bannedHash = info.classHashes.get(expectedClassFile);
                            if (bannedHash != null && bannedHash.equals(classHash)) {
                                kickPlayer(player, "§cObmeRel Anti-Cheat\n§fBanned code detected running in memory!");
                                plugin.getLogger().warning("Player " + player.getName() + " was kicked! Memory thread class '" + className + "' exactly matched banned mod '" + entry.getKey() + "'");
                                return;
                            }
                        }
                        
                        // 4. Standard unauthorized dynamically created thread detection
                        if (isLive) {
                            if (!allow3rdParty) {
                                kickPlayer(player, "§cObmeRel Anti-Cheat\n§fUnauthorized 3rd-party thread injection detected!\n§ePlease RESTART your Minecraft client completely to join.");
                                plugin.getLogger().warning("Player " + player.getName() + " was kicked! Unauthorized dynamic thread spawned executing class: " + className);
                                return;
                            }
                        } else {
                            if (!allow3rdParty) {
                                threadLogger.logSuspiciousThread(player, className);
                            }
                        }
                    }
                }
                // Signed payloads never fall through to the handshake parsing below.
                return;
            }

            // The client asks for one required mod by id; the id is looked up among the required
            // mods in handleModDownloadRequest.
            if (data.startsWith("DOWNLOAD_REQUIRED_MOD|")) {
                String[] parts = data.split("\\|");
                if (parts.length >= 2) {
                    String modId = parts[1];
                    handleModDownloadRequest(player, modId);
                }
                return;
            }

            // Fields are: tag, client instance id, hash, comma-separated mods, active packs,
            // inactive packs, and an optional client version.
            if (data.startsWith("HANDSHAKE_RESPONSE_V3|")) {
                String[] parts = data.split("\\|");
                // String.split drops trailing empty fields, so a message whose last fields are
                // empty yields fewer parts than were sent.
                if (parts.length < 6) {
                    plugin.getLogger().warning("Malformed V3 handshake from " + player.getName());
                    return;
                }
                String clientInstanceId = parts[1];
                String clientHash = parts[2];
                String modListStr = parts[3];
                String activePacksStr = parts[4];
                String inactivePacksStr = parts[5];
                // A client that sends no version field is treated as version "2.2" in the
                // compatibility check.
                String clientVersion = parts.length > 6 ? parts[6] : "2.2";

                String challenge = pendingChallenges.get(player.getUniqueId());
                String pepper = pendingPeppers.get(player.getUniqueId());
                if (challenge != null && pepper != null) {
                    // The client hash must cover challenge, server key, pepper, mod list, active
                    // packs, inactive packs and instance id in exactly this order; any other order
                    // gives a different hash and the player is kicked.
                    String rawData = challenge + SERVER_SECRET + pepper + modListStr + activePacksStr + inactivePacksStr + clientInstanceId;
                    String expectedHash = ServerSecurityHelper.calculateHash(rawData);
                    if (expectedHash.equals(clientHash)) {
                        // A plain substring test on the whole list; for example
                        // "fabricloader,examplemod" passes, while an empty list or one naming
                        // neither is treated as spoofed.
                        if (!modListStr.isEmpty() && (modListStr.contains("minecraft") || modListStr.contains("fabricloader"))) {
                            // A repeated handshake is ignored once the player is waiting on
                            // integrity hashes, waiting on the memory scan, or already verified,
                            // so the checks are not started twice.
                            if (pendingIntegrityChecks.containsKey(player.getUniqueId()) || pendingMemoryScan.contains(player.getUniqueId()) || verifiedPlayers.contains(player.getUniqueId())) {
                                return;
                            }
                            playerInactivePacks.put(player.getUniqueId(), Arrays.asList(inactivePacksStr.split(",")));
                            handleVerifiedHandshake(player, modListStr, activePacksStr, inactivePacksStr, clientInstanceId, clientVersion);
                        } else {
                            plugin.getLogger().warning("Security alert: " + player.getName() + " sent an empty/impossible mod list!");
                            kickPlayer(player, "§cSecurity Violation: Spoofed Mod List Detected.");
                        }
                    } else {
                        plugin.getLogger().warning("Security verification failed for " + player.getName() + "! (Invalid Hash V3)");
                        kickPlayer(player, "§cObmeRel Security Verification Failed!");
                    }
                } else {
                    plugin.getLogger().warning("No pending V3 challenge for " + player.getName());
                }
            } else if (data.startsWith("HANDSHAKE_RESPONSE_V2|")) {
                String[] parts = data.split("\\|");
                if (parts.length < 5) {
                    plugin.getLogger().warning("Malformed V2 handshake from " + player.getName());
                    return;
                }
                String clientInstanceId = parts[1];
                String clientHash = parts[2];
                String modListStr = parts[3];
                String packListStr = parts[4];
                String clientVersion = parts.length > 5 ? parts[5] : "2.2";

                String challenge = pendingChallenges.get(player.getUniqueId());
                String pepper = pendingPeppers.get(player.getUniqueId());
                if (challenge != null && pepper != null) {
                    String rawData = challenge + SERVER_SECRET + pepper + modListStr + packListStr + clientInstanceId;
                    String expectedHash = ServerSecurityHelper.calculateHash(rawData);
                    
                    if (expectedHash.equals(clientHash)) {
                        if (!modListStr.isEmpty() && (modListStr.contains("minecraft") || modListStr.contains("fabricloader"))) {
                            if (pendingIntegrityChecks.containsKey(player.getUniqueId()) || pendingMemoryScan.contains(player.getUniqueId()) || verifiedPlayers.contains(player.getUniqueId())) {
                                return;
                            }
                            // V2 carries no inactive pack list, so an empty string is passed and
                            // ends up as a single empty entry.
                            handleVerifiedHandshake(player, modListStr, packListStr, "", clientInstanceId, clientVersion);
                        } else {
                            plugin.getLogger().warning("Security alert: " + player.getName() + " sent an empty/impossible mod list!");
                            kickPlayer(player, "§cSecurity Violation: Spoofed Mod List Detected.");
                        }
                    } else {
                        plugin.getLogger().warning("Security verification failed for " + player.getName() + "! (Invalid Hash)");
                        kickPlayer(player, "§cObmeRel Security Verification Failed!");
                    }
                } else {
                    plugin.getLogger().warning("No pending V2 challenge for " + player.getName());
                }
            } else if (data.startsWith("INTEGRITY_RESPONSE|")) {
                UUID uuid = player.getUniqueId();
                PendingHandshake pending = pendingIntegrityChecks.get(uuid);
                // Accepted only while a verified handshake is waiting in pendingIntegrityChecks.
                if (pending == null) {
                    plugin.getLogger().warning("Received unexpected INTEGRITY_RESPONSE from " + player.getName());
                    return;
                }
                
                String payload = data.substring("INTEGRITY_RESPONSE|".length());
                
                // An empty reply is taken as a client without integrity support, and its pending
                // state is dropped.
                if (payload.trim().isEmpty()) {
                    kickPlayer(player, "§cPlease update your ObmeRel client to support full integrity checks!");
                    pendingIntegrityChecks.remove(uuid);
                    return;
                }
                
                // The bare terminators finish the exchange; a per-mod "END|id" has a second field
                // and is handled below instead.
                if (payload.equals("END_ALL") || payload.equals("END")) {
                    pendingIntegrityChecks.remove(uuid);
                    proceedVerifiedHandshake(pending);
                    return;
                }
                
                String[] parts = payload.split("\\|");
                if (parts.length >= 2) {
                    String type = parts[0];
                    // START sets the mod now being reported and clears the class hashes left over
                    // from the previous mod.
                    if (type.equals("START")) {
                        if (parts.length >= 3) {
                            pending.currentModId = parts[1];
                            pending.currentModJarHash = parts[2];
                            pending.currentModClassHashes.clear();
                        }
                    } else if (type.equals("DATA")) {
                        // DATA for a mod other than the current one is ignored; several DATA
                        // messages for the same mod add to one map.
                        if (parts.length >= 3 && pending.currentModId != null && pending.currentModId.equals(parts[1])) {
                            String classHashStr = parts[2];
                            String[] classPairs = classHashStr.split(",");
                            for (String pair : classPairs) {
                                String[] kv = pair.split(":");
                                if (kv.length == 2) {
                                    pending.currentModClassHashes.put(kv[0], kv[1]);
                                }
                            }
                        }
                    } else if (type.equals("END")) {
                        // When one mod finishes, its jar hash and class hashes are compared
                        // against every banned and required mod profile.
                        if (parts.length >= 2 && pending.currentModId != null && pending.currentModId.equals(parts[1])) {
                            String clientModId = pending.currentModId;
                            String clientJarHash = pending.currentModJarHash;
                            Map<String, String> clientClasses = pending.currentModClassHashes;
                            
                            FileConfiguration config = plugin.getConfig();
                            // By default a required mod must match at 100 percent, and a banned
                            // mod is flagged from 85 percent up.
                            int minReqSimilarity = config.getInt("integrity-check.required-mod-min-similarity", 100);
                            int maxBanSimilarity = config.getInt("integrity-check.banned-mod-max-similarity", 85);
                            
                            for (Map.Entry<String, IntegrityManager.ModIntegrityInfo> entry : integrityManager.getBannedMods().entrySet()) {
                                String bannedModId = entry.getKey();
                                double similarity = IntegrityManager.calculateSimilarity(entry.getValue(), clientJarHash, clientClasses);
                                
                                // A mod is flagged when it is similar enough or when its reported
                                // id equals the banned id, whatever the similarity.
                                if (similarity >= maxBanSimilarity || clientModId.equals(bannedModId)) {
                                    // Entries read client id, banned id, similarity with one
                                    // decimal; for example a client mod "foo" matching banned
                                    // "bar" at 92.5 gives "foo:bar:92.5".
                                    pending.detectedBannedMods.add(clientModId + ":" + bannedModId + ":" + String.format("%.1f", similarity));
                                }
                            }
                            
                            for (Map.Entry<String, IntegrityManager.ModIntegrityInfo> entry : integrityManager.getRequiredMods().entrySet()) {
                                String reqModId = entry.getKey();
                                double similarity = IntegrityManager.calculateSimilarity(entry.getValue(), clientJarHash, clientClasses);
                                
                                // Only the required mod's id is recorded, so any client mod that
                                // matches it closely enough counts as that required mod being
                                // verified.
                                if (similarity >= minReqSimilarity) {
                                    pending.verifiedRequiredMods.add(reqModId);
                                }
                            }
                        }
                    }
                }
            } else if (data.startsWith("HANDSHAKE_RESPONSE|")) {
                plugin.getLogger().warning("Blocking legacy handshake from " + player.getName() + " (Security Update Required)");
                kickPlayer(player, "§cObmeRel Update Required!\n§7Please update your client mod.");
            } else {

                plugin.getLogger().warning("Invalid/Unrecognized packet from " + player.getName() + ": " + data);
            }

        } catch (Exception e) {
            logger.severe("Failed to read ObmeRel payload from " + player.getName());
            e.printStackTrace();
        }
    }

    /**
     * Returns true for names that could not be a normal Java class name: null or empty, any
     * character outside printable ASCII, one of the listed punctuation marks, or a dotted part
     * that starts with a digit.
     */
    private boolean isGhostClientGarbage(String className) {
        if (className == null || className.isEmpty()) return true;
        for (int i = 0; i < className.length(); i++) {
            char c = className.charAt(i);
            if (c < 32 || c > 126) return true;
            if (c == ' ' || c == ':' || c == '"' || c == '\'' || c == '#' || c == '[' || c == ']' || c == '{' || c == '}' || c == ',') return true;
        }
        // For example "com.x.1abc" is rejected because "1abc" starts with a digit, while "a..b"
        // passes this step because empty parts are skipped.
        String[] parts = className.split("\\.");
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (Character.isDigit(part.charAt(0))) return true;
        }
        return false;
    }

    /**
     * The kick runs as a main-thread task on the next tick, so the calling handler finishes its
     * current step before the player is disconnected.
     */
    private void kickPlayer(Player player, String message) {
        Bukkit.getScheduler().runTask(plugin, () -> player.kickPlayer(message));
    }

    // =========================================================
    // INTEGRITY CHECK STATE CLASS
    // =========================================================
    private static class PendingHandshake {
        /**
         * Holds a handshake that already passed the hash and version checks, kept until the
         * integrity stream ends and proceedVerifiedHandshake can use it.
         */
        final Player player;
        final String modListStr;
        final String activePacksStr;
        final String inactivePacksStr;
        final String clientInstanceId;
        final String clientVersion;
        
        /**
         * Filled by per-mod END messages and read by the required-mods check in
         * proceedVerifiedHandshake.
         */
        final Set<String> verifiedRequiredMods = new HashSet<>();
        /**
         * Scratch state for the mod currently being streamed; START overwrites it and DATA and END
         * only act when their id matches.
         */
        String currentModId = null;
        String currentModJarHash = null;
        final Map<String, String> currentModClassHashes = new HashMap<>();
        /**
         * Entries have the form "clientId:bannedId:similarity" and are sent back to the client if
         * the handshake fails.
         */
        final List<String> detectedBannedMods = new ArrayList<>();

        PendingHandshake(Player player, String modListStr, String activePacksStr, String inactivePacksStr, String clientInstanceId, String clientVersion) {
            this.player = player;
            this.modListStr = modListStr;
            this.activePacksStr = activePacksStr;
            this.inactivePacksStr = inactivePacksStr;
            this.clientInstanceId = clientInstanceId;
            this.clientVersion = clientVersion;
        }
    }

    /**
     * Rejects a client version outside the range the update checker allows, then either asks for
     * integrity hashes and waits, or goes straight to the final checks when no integrity rules are
     * configured.
     */
    private void handleVerifiedHandshake(Player player, String modListStr, String activePacksStr, String inactivePacksStr, String clientInstanceId, String clientVersion) {
        String allowedVersions = updateChecker.getCompatibleModVersions(plugin.getDescription().getVersion());
        // A null range means no compatibility data is known, and the version check is skipped.
        if (allowedVersions != null && !updateChecker.isVersionInRange(clientVersion, allowedVersions)) {
            plugin.getLogger().warning("Kicked " + player.getName() + " for incompatible mod version: " + clientVersion + " (Allowed: " + allowedVersions + ")");
            kickPlayer(player, "§cIncompatible ObmeRel Version!\n§fYour version: §6" + clientVersion + "\n§fRequired: §a" + allowedVersions);
            return;
        }

        PendingHandshake pending = new PendingHandshake(player, modListStr, activePacksStr, inactivePacksStr, clientInstanceId, clientVersion);
        
        if (integrityManager.hasIntegrityRules()) {
            pendingIntegrityChecks.put(player.getUniqueId(), pending);
            // The handshake now waits for INTEGRITY_RESPONSE messages; proceedVerifiedHandshake is
            // called only when a terminator arrives.
            sendPluginMessage(player, "INTEGRITY_REQUEST|ALL");
            plugin.getLogger().info("Requested ALL mod integrity hashes from " + player.getName());
        } else {
            proceedVerifiedHandshake(pending);
        }
    }

    /**
     * Runs the final checks on a handshake that passed the hash and version tests and, if needed,
     * the integrity stream; it verifies the player now only when the memory scan already
     * completed, and otherwise waits for it.
     */
    private void proceedVerifiedHandshake(PendingHandshake pending) {
        Player player = pending.player;
        String modListStr = pending.modListStr;
        String activePacksStr = pending.activePacksStr;
        String inactivePacksStr = pending.inactivePacksStr;
        String clientInstanceId = pending.clientInstanceId;

        // With auto-auth, a whitelisted device is re-registered, a known username must come from
        // its registered instance id, and a new username may not use an instance id already
        // registered to another name.
        if (plugin.getConfig().getBoolean("auto-auth", false)) {
            String username = player.getName();
            if (dataManager.isAuthBypassed(clientInstanceId)) {
                plugin.getLogger().info("Auto-Auth bypassed for " + username + " (device is whitelisted — instance: " + clientInstanceId + ")");
                dataManager.registerPlayer(username, clientInstanceId);
            } else if (dataManager.isRegistered(username)) {
                String registeredId = dataManager.getRegisteredInstanceId(username);
                if (!registeredId.equals(clientInstanceId)) {
                    plugin.getLogger().warning("Auto-Auth failed for " + username + ": Client ID mismatch.");
                    if (!plugin.getConfig().getBoolean("filter-join-leave-messages", true)) {
                        obmeRelLogger.log("Fail to auth " + username + " (Client ID mismatch)");
                    }
                    kickPlayer(player, "§cObmeRel Auto-Auth Failed!\n§fYour Client ID does not match the registered ID for this username.");
                    return;
                }
            } else {
                if (dataManager.isInstanceIdRegistered(clientInstanceId)) {
                    plugin.getLogger().warning("Auto-Auth failed for " + username + ": Client ID already in use.");
                    if (!plugin.getConfig().getBoolean("filter-join-leave-messages", true)) {
                        obmeRelLogger.log("Fail to auth " + username + " (Client ID already in use)");
                    }
                    kickPlayer(player, "§cObmeRel Auto-Auth Failed!\n§fThis client is already registered to another account.");
                    return;
                }
                dataManager.registerPlayer(username, clientInstanceId);
            }
        }

        // An empty list string splits into one empty element, so these lists are never empty
        // themselves.
        List<String> clientMods = Arrays.asList(modListStr.split(","));
        List<String> activePacks = Arrays.asList(activePacksStr.split(","));
        List<String> inactivePacks = Arrays.asList(inactivePacksStr.split(","));
        FileConfiguration config = plugin.getConfig();
        List<String> bannedPacks = config.getStringList("banned-resourcepacks");
        List<String> requiredPacks = config.getStringList("required-resourcepacks");

        // Ignored players skip the ghost marker, mod and pack checks but still go through
        // auto-auth and the memory-scan step below.
        boolean isIgnored = dataManager.isIgnored(player.getUniqueId());

        if (!isIgnored) {
            // Check if a ghost client injection has been detected
            for (String mod : clientMods) {
                // The client marks a detected injection with this prefix inside its mod list.
                if (mod.startsWith("!GHOST_INJECTION!")) {
                    kickPlayer(player, "§cObmeRel Anti-Cheat\n§fUnauthorized runtime injection detected in memory.");
                    String msg = "Player " + player.getName() + " was kicked for runtime ghost client injection!";
                    plugin.getLogger().warning(msg);
                    obmeRelLogger.log(msg);
                    return;
                }
            }

            // Banned Mods Check
            for (String banModId : integrityManager.getBannedMods().keySet()) {
                if (clientMods.contains(banModId)) {
                    boolean alreadyAdded = false;
                    for (String b : pending.detectedBannedMods) {
                        if (b.startsWith(banModId + ":")) {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded) {
                        pending.detectedBannedMods.add(banModId + ":" + banModId + ":100.0");
                    }
                }
            }
            
            // Required Mods Check
            List<String> missingList = new ArrayList<>();
            for (Map.Entry<String, IntegrityManager.ModIntegrityInfo> entry : integrityManager.getRequiredMods().entrySet()) {
                String reqModId = entry.getKey();
                // A required mod counts only if it is listed and was also matched during the
                // integrity stream, so listing its id alone is not enough.
                boolean installed = clientMods.contains(reqModId) && pending.verifiedRequiredMods.contains(reqModId);
                if (!installed) {
                    File file = entry.getValue().file;
                    String fileName = file != null ? file.getName() : (reqModId + ".jar");
                    // Size 0 and an id-based file name are sent when no jar file is set for the
                    // required mod.
                    long size = file != null ? file.length() : 0;
                    missingList.add(reqModId + ":" + fileName + ":" + size);
                }
            }

            // For example one missing mod and no banned ones gives
            // "VERIFICATION_FAILED|MISSING|examplemod:examplemod.jar:2048|BANNED|NONE"; the player
            // is not verified and the client can request downloads.
            if (!missingList.isEmpty() || !pending.detectedBannedMods.isEmpty()) {
                pendingDownloads.add(player.getUniqueId());
                String missingPayload = missingList.isEmpty() ? "NONE" : String.join(",", missingList);
                String bannedPayload = pending.detectedBannedMods.isEmpty() ? "NONE" : String.join(",", pending.detectedBannedMods);
                String payload = "VERIFICATION_FAILED|MISSING|" + missingPayload + "|BANNED|" + bannedPayload;
                sendPluginMessage(player, payload);
                return;
            }

            // Pack checks run only after the mod checks pass; the first banned or missing pack
            // kicks with the configured message, whose %s is the pack name.
            for (String pack : activePacks) {
                if (bannedPacks.contains(pack)) {
                    kickPlayer(player, String.format(config.getString("messages.banned-pack", "Banned pack: %s"), pack));
                    return;
                }
            }
            
            for (String pack : requiredPacks) {
                if (!activePacks.contains(pack)) {
                    kickPlayer(player, String.format(config.getString("messages.missing-pack", "Missing required pack: %s"), pack));
                    return;
                }
            }
        }

        // Clearing this makes the privacy timeout task skip its kick when it fires.
        pendingPrivacy.remove(player.getUniqueId());
        
        // If the scan finished first the player is verified here; otherwise the
        // MEMORY_SCAN_COMPLETE branch verifies them once it arrives.
        if (completedMemoryScans.contains(player.getUniqueId())) {
            verifiedPlayers.add(player.getUniqueId());
            Bukkit.getScheduler().runTask(plugin, () -> protectionManager.lift(player));
            boolean autoAuth = plugin.getConfig().getBoolean("auto-auth", false);
            player.sendMessage(autoAuth ? "§a[ObmeRel] Authorization Successful!" : "§a[ObmeRel] Successfully Connected!");
            if (!plugin.getConfig().getBoolean("filter-join-leave-messages", true)) {
                obmeRelLogger.log(player.getName() + (autoAuth ? " authorized successfully" : " logged in successfully"));
            }
        } else {
            pendingMemoryScan.add(player.getUniqueId());
        }
        
        // Stored even while the memory scan is still pending, so getMods and getPacks answer
        // before the player is verified.
        playerMods.put(player.getUniqueId(), clientMods);
        playerPacks.put(player.getUniqueId(), activePacks);
        
        playerLogger.logPlayer(player, clientMods, activePacks, inactivePacks, clientInstanceId);
    }

    /**
     * Reads a VarInt byte count and then that many UTF-8 bytes; the check against available()
     * relies on the stream being a ByteArrayInputStream, whose available() is the number of bytes
     * left.
     */
    private String readString(DataInputStream dis) throws IOException {
        int len = readVarInt(dis);
        // A length beyond the bytes left in the message is refused before the array is made.
        if (len < 0 || len > dis.available()) throw new IOException("String length " + len + " exceeds the message");
        byte[] bytes = new byte[len];
        dis.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reverses writeVarInt: 0xAC gives 44 with more to come, then 0x02 adds 2 shifted left by 7,
     * so the result is 256 + 44 = 300.
     */
    private int readVarInt(DataInputStream dis) throws IOException {
        int numRead = 0;
        int result = 0;
        byte read;
        do {
            read = dis.readByte();
            int value = (read & 127);
            result |= (value << (7 * numRead));
            numRead++;
            // An int needs at most 5 groups of 7 bits; a sixth byte with the continuation bit
            // means the input is not a valid VarInt.
            if (numRead > 5) throw new RuntimeException("VarInt is too big");
        } while ((read & 128) != 0);
        return result;
    }

    /**
     * Serves only mods listed as required; the client gets a START message, numbered Base64 chunks
     * from 0 and an END message, or an error message instead.
     */
    private void handleModDownloadRequest(Player player, String modId) {
        IntegrityManager.ModIntegrityInfo info = integrityManager.getRequiredMods().get(modId);
        // An unknown id, a missing file reference or a file gone from disk is reported to the
        // client instead of streamed.
        if (info == null || info.file == null || !info.file.exists()) {
            sendPluginMessage(player, "MOD_DOWNLOAD_ERROR|" + modId + "|Mod file not found on server");
            return;
        }

        File file = info.file;
        plugin.getLogger().info("Streaming required mod jar to " + player.getName() + ": " + file.getName());

        // Read and stream the file off the main server thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (FileInputStream fis = new FileInputStream(file)) {
                // Send START message
                sendPluginMessage(player, "START_MOD_DOWNLOAD|" + modId + "|" + file.getName() + "|" + file.length());

                int bufferSize = 32768; // 32 KB chunks (~43KB after Base64)
                byte[] buffer = new byte[bufferSize];
                int bytesRead;
                int chunkIndex = 0;

                // For example a 100000-byte file is sent as chunks 0 to 3: three full chunks of
                // 32768 bytes and a last one of 1696.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    // If the player leaves, streaming stops without an END message.
                    if (!player.isOnline()) return;

                    // Only the bytes filled by this read are encoded, since the last read usually
                    // does not fill the buffer.
                    byte[] actualBytes = Arrays.copyOf(buffer, bytesRead);
                    String base64 = Base64.getEncoder().encodeToString(actualBytes);
                    sendPluginMessage(player, "MOD_DOWNLOAD_DATA|" + modId + "|" + chunkIndex + "|" + base64);
                    chunkIndex++;

                    // Pause 15ms between chunks
                    Thread.sleep(15);
                }

                // Send END message
                sendPluginMessage(player, "MOD_DOWNLOAD_END|" + modId);
                plugin.getLogger().info("Successfully streamed mod " + file.getName() + " to " + player.getName());

            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is logged and passed to the client
                // as MOD_DOWNLOAD_ERROR with the exception message.
                plugin.getLogger().severe("Error streaming mod to " + player.getName() + ": " + e.getMessage());
                sendPluginMessage(player, "MOD_DOWNLOAD_ERROR|" + modId + "|" + e.getMessage());
            }
        });
    }
}
