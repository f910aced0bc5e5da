/*
 * Receives file transfers sent over the DownloadPayload channel and saves them as local copies
 * under ObmeRelDownloads in the game directory. register installs one receiver that splits each
 * text payload on | and hands the work to the client's execute queue. There, a start packet
 * creates an empty file and a session keyed by file name, each data packet appends a decoded
 * base64 chunk, and the end packet drops the session, tells the player and opens the folder. Data
 * for a name with no session is ignored.
 */
package com.ObmeRel.client;

import com.ObmeRel.networking.DownloadPayload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class DownloadHandler {
    
    /**
     * Sessions by file name; the map is read and written only inside tasks passed to
     * client().execute.
     */
    private static final Map<String, DownloadSession> activeDownloads = new HashMap<>();

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(DownloadPayload.TYPE, (payload, context) -> {
            String data = payload.data();
            String[] parts = data.split("\\|");
            String command = parts[0];
            
            // Splitting happens on the receiving thread, but file work and the session map are
            // handed to the client's execute queue.
            context.client().execute(() -> {
                if (command.equals("DOWNLOAD_START") && parts.length >= 2) {
                    String fileName = parts[1];
                    // The size field is optional and defaults to 0.
                    long size = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
                    handleStart(fileName, size, context.client().field_1724);
                } else if (command.equals("DOWNLOAD_DATA") && parts.length >= 3) {
                    String fileName = parts[1];
                    String base64Data = parts[2];
                    handleData(fileName, base64Data);
                } else if (command.equals("DOWNLOAD_END") && parts.length >= 2) {
                    String fileName = parts[1];
                    handleEnd(fileName, context.client().field_1724);
                }
            });
        });
    }

    private static void handleStart(String fileName, long size, class_746 player) {
        File downloadDir = new File(FabricLoader.getInstance().getGameDir().toFile(), "ObmeRelDownloads");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        // A name that resolves outside ObmeRelDownloads returns without a session, so its data and
        // end packets are then ignored.
        File targetFile = new File(downloadDir, fileName);
        if (!isInsideDirectory(downloadDir, targetFile)) {
            return;
        }
        // The old file is replaced with an empty one because data chunks are appended.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        try {
            targetFile.createNewFile();
            // A second start for the same name replaces the earlier session.
            activeDownloads.put(fileName, new DownloadSession(targetFile, size));
            
            if (player != null) {
                player.method_7353(class_2561.method_43470("§6[ObmeRel] Receiving local copy: §f" + fileName), false);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (player != null) {
                player.method_7353(class_2561.method_43470("§c[ObmeRel] Could not save local copy: §f" + fileName), false);
            }
        }
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            Path base = dir.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static void handleData(String fileName, String base64Data) {
        DownloadSession session = activeDownloads.get(fileName);
        if (session == null) return;

        // Each chunk opens the file in append mode and closes it again, so no stream stays open
        // between packets.
        try (FileOutputStream fos = new FileOutputStream(session.file, true)) {
            byte[] bytes = Base64.getDecoder().decode(base64Data);
            fos.write(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            // The session ends here, so its end reports no save of a truncated file.
            activeDownloads.remove(fileName);
            session.file.delete();
        }
    }

    private static void handleEnd(String fileName, class_746 player) {
        // The session is removed even without a player; the message and the folder opening need
        // both a session and a player.
        DownloadSession session = activeDownloads.remove(fileName);
        if (session != null && player != null) {
            player.method_7353(class_2561.method_43470("§6[ObmeRel] Local copy saved to ObmeRelDownloads/§f" + fileName), false);
            // Open the download folder
            File downloadDir = new File(FabricLoader.getInstance().getGameDir().toFile(), "ObmeRelDownloads");
            if (downloadDir.exists()) {
                class_156.method_668().method_672(downloadDir);
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static class DownloadSession {
        File file;
        public DownloadSession(File file, long size) {
            this.file = file;
        }
    }
}
