/*
 * Builds integrity fingerprints for mod jars placed in the plugin's required-mods and banned-mods
 * folders, and scores how closely a client's reported jar matches one of them. The constructor
 * creates both folders, and load() clears and refills the two maps by scanning each folder. Each
 * jar that loads yields a mod id, a SHA-256 of the whole file and a SHA-256 per non-directory
 * entry. Callers read the maps or the combined id list after load(), then pass a stored record
 * plus client hashes to calculateSimilarity. The static hashing helpers work on any jar, not only
 * those in the folders.
 */
package com.ObmeRel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.plugin.java.JavaPlugin;

public class IntegrityManager {

    private final JavaPlugin plugin;
    private final File requiredFolder;
    private final File bannedFolder;

    /**
     * Record of one scanned jar: mod id, lowercase hex SHA-256 of the whole file, per-entry hex
     * hashes keyed by entry path, and the source file; the map reference is stored as passed.
     */
    public static class ModIntegrityInfo {
        public final String modId;
        public final String jarHash;
        public final Map<String, String> classHashes; // Entry Name -> Hash
        public final File file;

        public ModIntegrityInfo(String modId, String jarHash, Map<String, String> classHashes, File file) {
            this.modId = modId;
            this.jarHash = jarHash;
            this.classHashes = classHashes;
            this.file = file;
        }
    }

    /**
     * Keyed by mod id, so when two jars in one folder resolve to the same id, only the one scanned
     * last remains.
     */
    private final Map<String, ModIntegrityInfo> requiredMods = new HashMap<>();
    private final Map<String, ModIntegrityInfo> bannedMods = new HashMap<>();

    public IntegrityManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.requiredFolder = new File(plugin.getDataFolder(), "required-mods");
        this.bannedFolder = new File(plugin.getDataFolder(), "banned-mods");
        
        // Creating the folders up front gives owners a place to drop jars; if creation fails,
        // listFiles later returns null and scanFolder loads nothing.
        if (!requiredFolder.exists()) requiredFolder.mkdirs();
        if (!bannedFolder.exists()) bannedFolder.mkdirs();
    }

    /**
     * Clearing first makes a reload drop jars that were removed from disk; the folders are scanned
     * independently, so one id may end up in both maps.
     */
    public void load() {
        requiredMods.clear();
        bannedMods.clear();
        
        scanFolder(requiredFolder, requiredMods);
        scanFolder(bannedFolder, bannedMods);
        
        plugin.getLogger().info("IntegrityManager loaded: " + requiredMods.size() + " required mods, " + bannedMods.size() + " banned mods.");
    }

    private void scanFolder(File folder, Map<String, ModIntegrityInfo> targetMap) {
        File[] files = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, which is treated as an empty
        // folder.
        if (files == null) return;
        
        for (File file : files) {
            // Only regular files ending in .jar, in any letter case, are scanned; subfolders are
            // not entered.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                try {
                    // Reading the mod metadata to get the ID
                    String modId = getModIdFromJar(file);
                    // Without a readable fabric.mod.json id, the lowercased file name becomes the
                    // id, e.g. "CoolMod-1.2.JAR" gives "coolmod-1.2"; replace strips every ".jar"
                    // occurrence, not only the suffix.
                    if (modId == null) {
                        // Fallback if no metadata
                        modId = file.getName().toLowerCase().replace(".jar", "");
                    }
                    
                    String jarHash = calculateFileHash(file);
                    // calculateFileHash reports failure as null, so it is turned into an exception
                    // that reaches the catch below and skips this file.
                    if (jarHash == null) throw new IOException("the jar could not be read");
                    // This helper returns an empty or partial map rather than failing; an empty
                    // map makes calculateSimilarity return 0 unless the whole-jar hashes match.
                    Map<String, String> classHashes = getClassHashesFromJar(file);
                    
                    ModIntegrityInfo info = new ModIntegrityInfo(modId, jarHash, classHashes, file);
                    targetMap.put(modId, info);
                    plugin.getLogger().info("Loaded integrity info for mod '" + modId + "' from file: " + file.getName());
                    
                } catch (Exception e) {
                    // One unreadable jar is logged and skipped; the loop carries on with the rest
                    // of the folder.
                    plugin.getLogger().severe("Failed to load integrity info for file " + file.getName() + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * True once at least one jar has loaded into either map, so callers can skip checks when
     * nothing is configured.
     */
    public boolean hasIntegrityRules() {
        return !requiredMods.isEmpty() || !bannedMods.isEmpty();
    }

    /**
     * Union of both key sets with duplicates removed by the set; the list order follows HashSet
     * iteration and is unspecified.
     */
    public List<String> getTargetModIds() {
        Set<String> ids = new HashSet<>();
        ids.addAll(requiredMods.keySet());
        ids.addAll(bannedMods.keySet());
        return new ArrayList<>(ids);
    }

    /**
     * Returns the live map rather than a copy, so a later load() clears and refills what callers
     * hold.
     */
    public Map<String, ModIntegrityInfo> getRequiredMods() {
        return requiredMods;
    }

    public Map<String, ModIntegrityInfo> getBannedMods() {
        return bannedMods;
    }

    // Calculate similarity between server's saved mod and client's mod
    public static double calculateSimilarity(ModIntegrityInfo serverInfo, String clientJarHash, Map<String, String> clientClassHashes) {
        // Case is ignored so an uppercase client hash still matches the lowercase hex produced by
        // calculateFileHash.
        if (serverInfo.jarHash.equalsIgnoreCase(clientJarHash)) {
            return 100.0; // Exact match
        }
        
        if (serverInfo.classHashes.isEmpty() || clientClassHashes.isEmpty()) {
            return 0.0; // Can't calculate if missing class hashes
        }

        // Dividing by the larger entry count keeps both scores within 0 to 100 and lowers them
        // when either side has extra entries; e.g. 10 server entries and 8 client entries give a
        // divisor of 10.
        int totalClasses = Math.max(serverInfo.classHashes.size(), clientClassHashes.size());
        
        // 1. Check if they have the same class structure (by name)
        int nameMatches = 0;
        for (String serverClassName : serverInfo.classHashes.keySet()) {
            if (clientClassHashes.containsKey(serverClassName)) {
                nameMatches++;
            }
        }
        
        // Example: 6 of the 10 server entry names present on the client give 6 / 10 * 100 = 60.0.
        double nameScore = ((double) nameMatches / totalClasses) * 100.0;
        
        // 2. Check if the class contents match exactly
        int hashMatches = 0;
        // Comparing against a set of server hashes matches contents regardless of entry path, so a
        // renamed but unchanged entry still counts; with 4 client hashes found the score is 40.0,
        // and the max below returns 60.0.
        Set<String> serverHashes = new HashSet<>(serverInfo.classHashes.values());
        for (String clientHash : clientClassHashes.values()) {
            if (serverHashes.contains(clientHash)) {
                hashMatches++;
            }
        }
        
        double hashScore = ((double) hashMatches / totalClasses) * 100.0;
        
        // Return the higher score, so a mod with changed code but the same class file structure still scores high
        return Math.max(nameScore, hashScore);
    }

    // --- Helpers ---

    private String getModIdFromJar(File file) {
        try (ZipFile zipFile = new ZipFile(file)) {
            // Only Fabric's metadata file is consulted; a jar without it yields null.
            ZipEntry entry = zipFile.getEntry("fabric.mod.json");
            if (entry != null) {
                try (InputStream is = zipFile.getInputStream(entry);
                     InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                     BufferedReader br = new BufferedReader(reader)) {
                     
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Lines are joined with no separator; the pattern allows zero whitespace,
                        // so a key and value on separate lines still match.
                        sb.append(line);
                    }
                    
                    String content = sb.toString();
                    // The first "id": "..." pair anywhere in the text is used, whichever JSON
                    // object it sits in.
                    Pattern pattern = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
                    Matcher matcher = pattern.matcher(content);
                    if (matcher.find()) {
                        return matcher.group(1);
                    }
                }
            }
        } catch (Exception ignored) {}
        // Any zip or read error also ends here with null, which scanFolder replaces with the
        // file-name id.
        return null;
    }

    public static String calculateFileHash(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // SHA-256 yields 32 bytes, which become 64 lowercase hex characters.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0 to 255; byte -1 gives "ff" and
                // byte 10 gives "a", which is padded to "0a" so every byte takes two characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception ignored) {
            // Any failure, such as a missing or unreadable file, returns null instead of throwing.
            return null;
        }
    }

    public static Map<String, String> getClassHashesFromJar(File file) {
        Map<String, String> hashes = new HashMap<>();
        try (ZipFile zipFile = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // A single digest is reused for all entries; the reset below keeps one entry's bytes
            // from leaking into the next hash.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[4096];
            
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Directories are skipped, but every file entry is hashed, resources as well as
                // class files.
                if (!entry.isDirectory()) {
                    digest.reset();
                    try (InputStream is = zipFile.getInputStream(entry)) {
                        int count;
                        while ((count = is.read(buffer)) != -1) {
                            digest.update(buffer, 0, count);
                        }
                    }
                    byte[] hash = digest.digest();
                    StringBuilder hexString = new StringBuilder();
                    for (byte b : hash) {
                        String hex = Integer.toHexString(0xff & b);
                        if (hex.length() == 1) hexString.append('0');
                        hexString.append(hex);
                    }
                    hashes.put(entry.getName(), hexString.toString());
                }
            }
        } catch (Exception ignored) {}
        // If an exception stops the scan partway, the entries hashed before it are still returned.
        return hashes;
    }
}
