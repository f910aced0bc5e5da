package com.ObmeRel;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the update manifest, {"latest": "<version>", "compatible": {"<plugin version>":
 * "<min>-<max>"}}, once from its URL; with no URL or an unreadable manifest nothing is known.
 */
public class UpdateChecker {

    private final JsonObject manifest;

    public UpdateChecker(String manifestUrl, Logger logger) {
        JsonObject loaded = null;
        if (manifestUrl != null && !manifestUrl.isBlank()) {
            try (Reader reader = new InputStreamReader(new URL(manifestUrl).openStream(), StandardCharsets.UTF_8)) {
                loaded = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (Exception e) {
                logger.warning("Could not read the update manifest " + manifestUrl + ": " + e.getMessage());
            }
        }
        this.manifest = loaded;
    }

    public String getLatestVersion() {
        JsonElement latest = manifest != null ? manifest.get("latest") : null;
        return latest != null ? latest.getAsString() : null;
    }

    /**
     * The client-mod version range allowed with this plugin version, or null when none is known.
     */
    public String getCompatibleModVersions(String pluginVersion) {
        if (manifest == null || !manifest.has("compatible")) return null;
        JsonElement range = manifest.getAsJsonObject("compatible").get(pluginVersion);
        return range != null ? range.getAsString() : null;
    }

    /**
     * A range is "min-max", both ends included, or a single version.
     */
    public boolean isVersionInRange(String version, String range) {
        int dash = range.indexOf('-');
        if (dash < 0) return compareVersions(version, range) == 0;
        return compareVersions(version, range.substring(0, dash)) >= 0
                && compareVersions(version, range.substring(dash + 1)) <= 0;
    }

    /**
     * Compares number by number, so "2.10" is newer than "2.9"; a missing part counts as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] left = a.trim().split("\\.");
        String[] right = b.trim().split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int compared = Integer.compare(versionNumber(left, i), versionNumber(right, i));
            if (compared != 0) return compared;
        }
        return 0;
    }

    private static int versionNumber(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
