/*
 * Runs the server plugin end to end in a temporary directory: start builds a Server rooted there
 * and loads the plugin, players join, and raw messages are dispatched on the channel. The helpers
 * recompute the handshake hash and the payload signatures from the newest HANDSHAKE_START_V2 each
 * player received. A test can then send valid, forged or malformed traffic and check kicks, chat
 * messages, player state and the files written under the data folder.
 */
package com.ObmeRel;

import static com.ObmeRel.TestSupport.CHANNEL;
import static com.ObmeRel.TestSupport.encode;
import static com.ObmeRel.TestSupport.jar;
import static com.ObmeRel.TestSupport.received;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as onEnable joins it, on messages built as the client builds them. */
class ServerTest {
    /**
     * The mod ids that a valid handshake claims; tests append or replace ids to provoke kicks or
     * integrity checks.
     */
    static final String MODS = "minecraft,fabricloader,obmerel";

    @TempDir
    Path dir;
    Server server;
    JavaPlugin plugin;

    /**
     * Can be called twice in one test, which gives a new server and plugin on the same directory
     * that reread data.yml from disk.
     */
    void start() throws Exception {
        server = new Server(dir.toFile());
        plugin = server.loadPlugin();
    }

    Path data(String path) {
        return dir.resolve("plugins/ObmeRel/" + path);
    }

    void send(Player player, String data) {
        server.getMessenger().dispatchIncomingMessage(player, CHANNEL, encode(data));
        // Two ticks after every message let tasks the handler schedules, and tasks those schedule,
        // run before the next assertion.
        server.tick();
        server.tick();
    }

    /** The challenge and pepper of the player's latest handshake start. */
    static String[] start(Player player) {
        // reduce keeps the last match, so after a rejoin the newest challenge is used; split
        // yields type, challenge and pepper at indexes 0 to 2.
        return received(player).stream().filter(m -> m.startsWith("HANDSHAKE_START_V2|")).reduce((a, b) -> b).orElseThrow().split("\\|");
    }

    String handshake(Player player, String instanceId, String mods, String active, String version) {
        String[] start = start(player);
        // Same concatenation as the client's sendHandshake, with an empty inactive pack list,
        // which is also the empty sixth field below.
        String hash = ServerSecurityHelper.calculateHash(start[1] + ServerSecurityHelper.getSecurityKey() + start[2] + mods + active + "" + instanceId);
        return String.join("|", "HANDSHAKE_RESPONSE_V3", instanceId, hash, mods, active, "", version);
    }

    String signed(Player player, String payload) {
        String[] start = start(player);
        // Signed as the client's sendScanReport signs: the payload, then the challenge, key and
        // pepper.
        return payload + "|SECURE|" + ServerSecurityHelper.calculateHash(payload + start[1] + ServerSecurityHelper.getSecurityKey() + start[2]);
    }

    void verify(Player player, String instanceId, String active) {
        send(player, handshake(player, instanceId, MODS, active, "3.0.0"));
        send(player, signed(player, "MEMORY_SCAN_COMPLETE"));
    }

    static boolean connected(Player player) {
        return player.getReceivedMessages().contains("§a[ObmeRel] Successfully Connected!");
    }

    @Test
    void joiningPlayerIsProtectedUntilHandshakeAndScanVerifyHim() throws Exception {
        start();
        Player alex = server.join("Alex", null);
        // The first message is the handshake start: a 36-character challenge in UUID form and an
        // 8-character pepper.
        assertTrue(received(alex).get(0).matches("HANDSHAKE_START_V2\\|[0-9a-f-]{36}\\|[0-9a-f-]{8}"));
        assertEquals(0f, alex.getWalkSpeed());
        assertTrue(alex.hasPotionEffect(PotionEffectType.BLINDNESS));
        // A length prefix claiming far more than the message holds is refused before any array.
        server.getMessenger().dispatchIncomingMessage(alex, CHANNEL, new byte[] {-1, -1, -1, -1, 7, 'x'});

        verify(alex, "id-1", "vanilla");
        assertTrue(connected(alex));
        assertEquals(0.2f, alex.getWalkSpeed());
        assertFalse(alex.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertTrue(Files.readString(data("players-log.txt")).contains("Alex"));

        // The scan may finish first: the handshake then completes verification.
        Player bob = server.join("Bob", null);
        // A signed scan end alone does not connect Bob; he connects once the handshake arrives.
        send(bob, signed(bob, "MEMORY_SCAN_COMPLETE"));
        assertFalse(connected(bob));
        send(bob, handshake(bob, "id-2", MODS, "vanilla", "3.0.0"));
        assertTrue(connected(bob));
    }

    @Test
    void consentNotGivenWithinTwentySecondsKicks() throws Exception {
        start();
        Player alex = server.join("Alex", null);
        Player bob = server.join("Bob", null);
        // Both players go pending, and Bob stays online because he verifies.
        send(bob, "PRIVACY_PENDING");
        send(alex, "PRIVACY_PENDING");
        verify(bob, "id", "vanilla");
        // Alex's timer fires on his tick 400, after Bob's, and the kick it queues runs on the next.
        for (int i = 0; i < 394; i++) server.tick();
        assertTrue(alex.isOnline());
        server.tick();
        assertFalse(alex.isOnline());
        assertTrue(alex.getKickReason().contains("Privacy consent timed out"));
        assertTrue(bob.isOnline());
    }

    @Test
    void badHandshakesAreKicked() throws Exception {
        Files.createDirectories(data(""));
        // The manifest is read from a file URI: latest is 3.1, and plugin 3.0.0 accepts client
        // versions 3.0.0 to 3.0.9.
        Path manifest = Files.writeString(dir.resolve("manifest.json"), "{\"latest\": \"3.1\", \"compatible\": {\"3.0.0\": \"3.0.0-3.0.9\"}}");
        Files.writeString(data("config.yml"), "update-manifest-url: '" + manifest.toUri() + "'\n");
        start();
        Map<String, String> kicks = Map.of(
                "Forged", "Security Verification Failed",
                "ForgedV2", "Security Verification Failed",
                "Spoofed", "Spoofed Mod List",
                "Legacy", "Update Required",
                "Old", "Incompatible ObmeRel Version");
        for (String name : kicks.keySet()) {
            Player player = server.join(name, null);
            send(player, switch (name) {
                // Adding xray to the mod list after hashing makes the hash mismatch.
                case "Forged" -> handshake(player, "id", MODS, "vanilla", "3.0.0").replace(",obmerel|", ",obmerel,xray|");
                case "ForgedV2" -> v2(handshake(player, "id", MODS, "vanilla", "3.0.0").replace(",obmerel|", ",obmerel,xray|"));
                // A correctly signed list that holds only sodium still gets the spoofed kick.
                case "Spoofed" -> handshake(player, "id", "sodium", "vanilla", "3.0.0");
                case "Legacy" -> "HANDSHAKE_RESPONSE|id|hash|" + MODS;
                // 3.0.10 compares above 3.0.9 because 10 > 9 in the third part, so it falls
                // outside 3.0.0-3.0.9.
                default -> handshake(player, "id", MODS, "vanilla", "3.0.10");
            });
            assertTrue(player.getKickReason().contains(kicks.get(name)), name);
        }
        Player current = server.join("Current", null);
        verify(current, "id", "vanilla");
        assertTrue(connected(current));
        Player currentV2 = server.join("CurrentV2", null);
        send(currentV2, v2(handshake(currentV2, "id", MODS, "vanilla", "3.0.0")));
        send(currentV2, signed(currentV2, "MEMORY_SCAN_COMPLETE"));
        assertTrue(connected(currentV2));
    }

    /** The V2 form of a V3 answer: one pack list, hashed as V3 hashes an empty inactive list. */
    static String v2(String v3) {
        // For HANDSHAKE_RESPONSE_V3|id|h|m|vanilla||3.0.0 this gives
        // HANDSHAKE_RESPONSE_V2|id|h|m|vanilla|3.0.0. The hash stays valid because an empty
        // inactive list adds nothing to the hashed text.
        return v3.replace("_V3|", "_V2|").replace("||", "|");
    }

    @Test
    void versionRangesCompareNumberByNumber() {
        UpdateChecker checker = new UpdateChecker("", Logger.getLogger("test"));
        // 2.10 against 2.9: 10 > 9, so it reaches the lower end; against 3.0: 2 < 3, so it does
        // not pass the upper end.
        assertTrue(checker.isVersionInRange("2.10", "2.9-3.0"));
        // 3.0 against 3.0.0: the missing third part counts as 0, so the single-version range
        // matches.
        assertTrue(checker.isVersionInRange("3.0", "3.0.0"));
    }

    @Test
    void integrityCheckConfirmsRequiredModsAndReportsMissingAndBannedOnes() throws Exception {
        // The client must present this jar; a matching START has to carry its whole-file hash.
        Path required = jar(data("required-mods/req.jar"), "reqmod", "a.class", "A");
        // The upper-case .JAR extension is still picked up, and the report names this jar bad.
        jar(data("banned-mods/Bad.JAR"), null, "x/X.class", "X", "x/Y.class", "Y", "x/Z.class", "Z");
        start();
        Player alex = server.join("Alex", null);
        send(alex, handshake(alex, "id", MODS + ",reqmod,renamed", "vanilla", "3.0.0"));
        // Claiming extra mods makes the server ask for integrity hashes as its second message.
        assertEquals("INTEGRITY_REQUEST|ALL", received(alex).get(1));
        send(alex, "INTEGRITY_RESPONSE|START|reqmod|" + IntegrityManager.calculateFileHash(required.toFile()));
        // A START with the matching file hash and no DATA is enough for reqmod to count as
        // present.
        send(alex, "INTEGRITY_RESPONSE|END|reqmod");
        send(alex, "INTEGRITY_RESPONSE|START|renamed|other");
        Map<String, String> banned = IntegrityManager.getClassHashesFromJar(data("banned-mods/Bad.JAR").toFile());
        // The entries move from x/ to y/ and the hashes arrive in two DATA chunks, yet the result
        // is 100.0.
        send(alex, "INTEGRITY_RESPONSE|DATA|renamed|y/X.class:" + banned.get("x/X.class") + ",y/Y.class:" + banned.get("x/Y.class"));
        send(alex, "INTEGRITY_RESPONSE|DATA|renamed|y/Z.class:" + banned.get("x/Z.class"));
        send(alex, "INTEGRITY_RESPONSE|END|renamed");
        send(alex, "INTEGRITY_RESPONSE|END_ALL");
        assertEquals("VERIFICATION_FAILED|MISSING|NONE|BANNED|renamed:bad:100.0", received(alex).get(2));

        Player bob = server.join("Bob", null);
        send(bob, handshake(bob, "id", MODS + ",reqmod", "vanilla", "3.0.0"));
        send(bob, "INTEGRITY_RESPONSE|START|reqmod|tampered");
        send(bob, "INTEGRITY_RESPONSE|DATA|reqmod|a.class:tampered");
        send(bob, "INTEGRITY_RESPONSE|END|reqmod");
        send(bob, "INTEGRITY_RESPONSE|END_ALL");
        // A tampered START hash reports reqmod as missing, with its file name and size; Bob is not
        // kicked.
        assertEquals("VERIFICATION_FAILED|MISSING|reqmod:req.jar:" + Files.size(required) + "|BANNED|NONE", received(bob).get(2));
        assertTrue(server.getOnlinePlayers().contains(bob));
    }

    @Test
    void similarityTakesTheBetterOfNameAndContentMatches() {
        // Value 3 sits under c in both maps and value 4 under e on the client, which gives the 2
        // content matches; the result is max(60, 40).
        IntegrityManager.ModIntegrityInfo server = new IntegrityManager.ModIntegrityInfo("m", "jar",
                Map.of("a", "1", "b", "2", "c", "3", "d", "4"), null);
        // 3 of the larger count of 5 share a name, 2 share content.
        assertEquals(60.0, IntegrityManager.calculateSimilarity(server, "other",
                Map.of("a", "9", "b", "9", "c", "3", "e", "4", "f", "8")));
    }

    @Test
    void requiredModIsStreamedToThePlayer() throws Exception {
        // 70000 random bytes stored as Base64 text keep the jar large, so the download takes
        // several DATA messages.
        byte[] big = new byte[70000];
        new java.util.Random(1).nextBytes(big);
        Path required = jar(data("required-mods/req.jar"), "reqmod", "big.bin", Base64.getEncoder().encodeToString(big));
        start();
        Player alex = server.join("Alex", null);
        send(alex, "DOWNLOAD_REQUIRED_MOD|reqmod");
        send(alex, "DOWNLOAD_REQUIRED_MOD|nope");
        // Downloads run as async tasks, so the test waits for them before reading messages.
        server.getScheduler().awaitAsyncTasks();
        List<String> messages = received(alex);
        assertEquals("MOD_DOWNLOAD_ERROR|nope|Mod file not found on server", messages.get(1));
        assertEquals("START_MOD_DOWNLOAD|reqmod|req.jar|" + Files.size(required), messages.get(2));
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        // Each message between START and END carries a Base64 chunk in its fourth field; decoded
        // in order, the chunks must rebuild the jar exactly.
        for (String message : messages.subList(3, messages.size() - 1)) {
            streamed.writeBytes(Base64.getDecoder().decode(message.split("\\|")[3]));
        }
        assertArrayEquals(Files.readAllBytes(required), streamed.toByteArray());
        assertEquals("MOD_DOWNLOAD_END|reqmod", messages.get(messages.size() - 1));
    }

    @Test
    void memoryScanKicksUnsignedForgedAndForbiddenThreads() throws Exception {
        jar(data("banned-mods/cheat.jar"), "cheat", "cheat/Aim.class", "AIM");
        start();
        // The whitelist is checked first, so it also saves a blacklisted class.
        plugin.getConfig().set("blacklisted-threads", List.of("com.hack.", "org.ok."));
        plugin.getConfig().set("whitelisted-threads", List.of("org.ok."));
        String aimHash = IntegrityManager.getClassHashesFromJar(data("banned-mods/cheat.jar").toFile()).get("cheat/Aim.class");
        Map<String, String> kicks = Map.of(
                "MEMORY_SCAN_COMPLETE", "Unsigned Payload",
                "GHOST_INJECTION_DETECTED", "Unauthorized 3rd-party thread injection",
                "forged", "Payload Signature Mismatch",
                "LIVE_CLASS_HASHES|a.1b.C:00", "Obfuscated",
                "BASELINE_CLASS_HASHES|com.hack.Esp:00", "Blacklisted injection",
                "BASELINE_CLASS_HASHES|cheat.Aim:" + aimHash, "Banned code",
                "LIVE_CLASS_HASHES|org.ok.Tool:00,com.new.Thread:00", "Unauthorized 3rd-party thread");
        int n = 0;
        for (Map.Entry<String, String> kick : kicks.entrySet()) {
            Player player = server.join("P" + n++, null);
            String payload = kick.getKey();
            send(player, switch (payload) {
                case "MEMORY_SCAN_COMPLETE" -> payload;
                // Prefixing the signature with 0 keeps the payload but breaks the hash.
                case "forged" -> signed(player, "MEMORY_SCAN_COMPLETE").replace("|SECURE|", "|SECURE|0");
                default -> signed(player, payload);
            });
            assertTrue(player.getKickReason().contains(kick.getValue()), payload);
        }
        Player ghost = server.join("Ghost", null);
        // A mod id of !GHOST_INJECTION! in the handshake leads to a kick once the integrity report
        // ends.
        send(ghost, handshake(ghost, "id", MODS + ",!GHOST_INJECTION!", "vanilla", "3.0.0"));
        send(ghost, "INTEGRITY_RESPONSE|END_ALL");
        assertTrue(ghost.getKickReason().contains("Unauthorized runtime injection"));
        // With injection allowed, new unknown live threads and a ghost-injection report both leave
        // the player online.
        plugin.getConfig().set("allow-3rd-party-injection", true);
        Player allowed = server.join("Allowed", null);
        send(allowed, signed(allowed, "LIVE_CLASS_HASHES|com.new.Thread:00"));
        send(allowed, signed(allowed, "GHOST_INJECTION_DETECTED"));
        assertTrue(allowed.isOnline());
    }

    @Test
    void baselineThreadsAreLoggedOnceAndAdminsAlerted() throws Exception {
        start();
        Player admin = server.join("Admin", null);
        admin.addAttachment(plugin, "obmerel.callout.suspiciousthread", true);
        Player alex = server.join("Alex", null);
        // The same baseline report arrives twice: the player stays online and the class is logged
        // only once in suspicious-threads.txt.
        send(alex, signed(alex, "BASELINE_CLASS_HASHES|com.tool.Helper:00"));
        send(alex, signed(alex, "BASELINE_CLASS_HASHES|com.tool.Helper:00"));
        assertTrue(alex.isOnline());
        String log = Files.readString(data("suspicious-threads.txt"));
        assertEquals(1, log.lines().filter(line -> line.contains("com.tool.Helper")).count());
        assertTrue(admin.getReceivedMessages().get(0).contains("New unknown threads from §fAlex"));
        assertTrue(Files.readString(data("obmerel-log.txt")).contains("com.tool.Helper"));

        server.quit(admin);
        // On rejoining, the admin's join notice points to the listed threads.
        server.join("Admin", null);
        assertTrue(admin.getReceivedMessages().get(1).contains("new threads listed"));
    }

    @Test
    void autoAuthBindsEachUsernameToOneClient() throws Exception {
        start();
        // Set after start, and still in effect when the handshake completes.
        plugin.getConfig().set("auto-auth", true);
        Player alex = server.join("Alex", null);
        verify(alex, "id-A", "vanilla");
        assertTrue(alex.getReceivedMessages().contains("§a[ObmeRel] Authorization Successful!"));
        Player bob = server.join("Bob", null);
        // id-A is already bound to Alex, so Bob is kicked.
        verify(bob, "id-A", "vanilla");
        assertTrue(bob.getKickReason().contains("already registered to another account"));

        // auth-bypass is appended to data.yml and the server restarted so that DataManager loads
        // it.
        Files.writeString(data("data.yml"), Files.readString(data("data.yml")) + "auth-bypass: [id-B]\n");
        start();
        plugin.getConfig().set("auto-auth", true);
        server.quit(alex);
        alex = server.join("Alex", null);
        // Alex is bound to id-A, so id-C is refused.
        verify(alex, "id-C", "vanilla");
        assertTrue(alex.getKickReason().contains("Client ID does not match"));
        alex = server.join("Alex", null);
        // id-B is on auth-bypass, so it is accepted and Alex is re-registered to id-B.
        verify(alex, "id-B", "vanilla");
        assertTrue(alex.getReceivedMessages().contains("§a[ObmeRel] Authorization Successful!"));
        assertTrue(Files.readString(data("data.yml")).contains("Alex: id-B"));
    }

    @Test
    void resourcePackRulesKickUnlessThePlayerIsIgnored() throws Exception {
        Files.createDirectories(data(""));
        // The UUID is derived from the name the way offline-mode UUIDs are, which is the UUID the
        // ignored player joins with.
        Files.writeString(data("data.yml"), "ignored-players: ['" + java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Ignored".getBytes()) + "']\n");
        start();
        plugin.getConfig().set("banned-resourcepacks", List.of("file/xray.zip"));
        plugin.getConfig().set("required-resourcepacks", List.of("file/server.zip"));
        Player banned = server.join("Banned", null);
        // Holding both the banned and the required pack, the player is kicked for the banned one.
        verify(banned, "id", "vanilla,file/xray.zip,file/server.zip");
        assertEquals("Banned pack: file/xray.zip", banned.getKickReason());
        Player missing = server.join("Missing", null);
        verify(missing, "id", "vanilla");
        assertEquals("Missing required pack: file/server.zip", missing.getKickReason());
        Player ignored = server.join("Ignored", null);
        // The ignored player passes despite the banned pack and without the required one.
        verify(ignored, "id", "vanilla,file/xray.zip");
        assertTrue(connected(ignored));
    }

    @Test
    void inventoryAndLocationAreHeldUntilVerifiedEvenAcrossADisconnect() throws Exception {
        start();
        plugin.getConfig().set("verification-protection.clear-inventory-temporarily", true);
        plugin.getConfig().set("verification-protection.teleport.enabled", true);
        Player alex = server.join("Alex", null);
        // The protection teleport holds the player at y 100 until verification returns him to 64.
        assertEquals(100.0, alex.getLocation().y());
        verify(alex, "id", "vanilla");
        assertEquals(64.0, alex.getLocation().y());
        alex.getInventory().addItem(new ItemStack("diamond", 3));
        server.quit(alex);

        // An unverified rejoin takes the inventory away again.
        server.join("Alex", null);
        assertNull(alex.getInventory().getContents()[0]);
        // Quitting before verification keeps the backup for the next join.
        server.quit(alex);
        server.join("Alex", null);
        verify(alex, "id", "vanilla");
        // Verifying after the next join gives the three diamonds back.
        assertEquals(new ItemStack("diamond", 3), alex.getInventory().getContents()[0]);
    }
}
