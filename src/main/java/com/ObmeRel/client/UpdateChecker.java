package com.ObmeRel.client;

import java.util.Properties;
import java.util.logging.Logger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Tells whether the update manifest, read from the "update-url" of the client's config file, names
 * a newer version than this mod's, unless the player chose to ignore updates.
 */
@Environment(EnvType.CLIENT)
public class UpdateChecker {
    private final Properties config;
    private final String modVersion;
    private final String latestVersion;

    public UpdateChecker(Properties config, String modVersion) {
        this.config = config;
        this.modVersion = modVersion;
        this.latestVersion = new com.ObmeRel.UpdateChecker(config.getProperty("update-url", ""), Logger.getLogger("ObmeRel"))
                .getLatestVersion();
    }

    public boolean isUpdateAvailable() {
        return latestVersion != null && !Boolean.parseBoolean(config.getProperty("ignore-updates"))
                && com.ObmeRel.UpdateChecker.compareVersions(latestVersion, modVersion) > 0;
    }

    public String getLatestPluginVersion() {
        return latestVersion;
    }

    /**
     * Kept in the client's config file.
     */
    public void setIgnoreUpdates(boolean ignoreUpdates) {
        config.setProperty("ignore-updates", String.valueOf(ignoreUpdates));
        ModClient.saveConfig();
    }
}
