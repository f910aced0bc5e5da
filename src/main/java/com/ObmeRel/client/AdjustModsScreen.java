/*
 * Walks the player through fixing a client mod list that the server rejected. It lists missing and
 * banned mods. On request, it moves each banned mod's jar into mods/obmerel temp disabled, then
 * downloads each auto-downloadable mod from the server, one at a time, into mods. A State value
 * drives everything: method_25426 rebuilds the buttons for it and method_25394 lays out the text
 * for it, so every state change is followed by a call to method_25426. Downloads form a chain:
 * startNextDownload sends a request, handleDownloadPacket writes the chunks that come back, and
 * its end branch calls startNextDownload again until no mod is left. Jars that cannot be moved now
 * are queued in a static list that a shutdown hook turns into a script run after the game process
 * exits.
 */
package com.ObmeRel.client;

import com.ObmeRel.networking.ObmeRelPayload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class AdjustModsScreen extends class_437 {
    

    /**
     * A required mod the client lacks. A fileName of "MANUAL" marks one the player must install by
     * hand, and downloaded is set once its end packet arrives.
     */
    @Environment(EnvType.CLIENT)
    public static class MissingMod {
        public final String modId;
        public final String fileName;
        public final long fileSize;
        public boolean downloaded = false;

        public MissingMod(String modId, String fileName, long fileSize) {
            this.modId = modId;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }

        public boolean isDownloadable() {
            return !fileName.equals("MANUAL");
        }
    }

    /**
     * A client mod matched to a banned mod id with the given similarity. Its status moves from
     * "Pending" to "Disabled", "Queued (Restart Required)" or "Failed (Locked)", and the COMPLETE
     * view compares against the queued text, so these strings must stay in step.
     */
    @Environment(EnvType.CLIENT)
    public static class BannedMod {
        public final String clientModId;
        public final String bannedModId;
        public final double similarity;
        public boolean disabled = false;
        public String status = "Pending";

        public BannedMod(String clientModId, String bannedModId, double similarity) {
            this.clientModId = clientModId;
            this.bannedModId = bannedModId;
            this.similarity = similarity;
        }
    }

    /**
     * Moves that could not be done while the game ran. The screen code fills it and the shutdown
     * hook thread reads it; a CopyOnWriteArrayList lets that thread iterate a snapshot without a
     * ConcurrentModificationException.
     */
    private static final List<FileMoveTask> queuedMoves = new CopyOnWriteArrayList<>();

    @Environment(EnvType.CLIENT)
    public static class FileMoveTask {
        public final File source;
        public final File dest;
        public FileMoveTask(File source, File dest) {
            this.source = source;
            this.dest = dest;
        }
    }

    static {
        // At JVM exit, hands queued moves to an outside script because the jars may still be held
        // by this process. The script waits until this process id is gone, runs one move per task,
        // then deletes itself. With nothing queued, no script is written.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
             if (queuedMoves.isEmpty()) return;
             try {
                 long pid = ProcessHandle.current().pid();
                 // Any os.name containing "win" gets a batch file; every other system gets a POSIX
                 // shell script.
                 boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
                 File gameDir = FabricLoader.getInstance().getGameDir().toFile();
                 
                 if (isWindows) {
                     File batchFile = new File(gameDir, "obmerel-cleanup.bat");
                     StringBuilder script = new StringBuilder();
                     script.append("@echo off\r\n");
                     script.append(":loop\r\n");
                     // tasklist filtered by pid prints the pid only while the process lives, so
                     // findstr sets errorlevel 0 and the loop sleeps one second and checks again.
                     script.append("tasklist /fi \"pid eq ").append(pid).append("\" 2>NUL | findstr /i \"").append(pid).append("\" >NUL\r\n");
                     script.append("if %errorlevel% equ 0 (\r\n");
                     script.append("    timeout /t 1 /nobreak >nul\r\n");
                     script.append("    goto loop\r\n");
                     script.append(")\r\n");
                     for (FileMoveTask task : queuedMoves) {
                          script.append("move /y \"").append(task.source.getAbsolutePath()).append("\" \"").append(task.dest.getAbsolutePath()).append("\"\r\n");
                     }
                     // %~f0 expands to the batch file's own full path.
                     script.append("del \"%~f0\"\r\n"); // Delete self
                     Files.writeString(batchFile.toPath(), script.toString());
                     // The script is not waited on, so the hook returns while the script keeps
                     // polling.
                     new ProcessBuilder("cmd.exe", "/c", batchFile.getAbsolutePath()).directory(gameDir).start();
                 } else {
                     File shFile = new File(gameDir, "obmerel-cleanup.sh");
                     StringBuilder script = new StringBuilder();
                     script.append("#!/bin/sh\n");
                     // kill -0 sends no signal and only succeeds while the process exists, so the
                     // loop ends once the game has exited.
                     script.append("while kill -0 ").append(pid).append(" 2>/dev/null; do\n");
                     script.append("    sleep 1\n");
                     script.append("done\n");
                     for (FileMoveTask task : queuedMoves) {
                          script.append("mv -f \"").append(task.source.getAbsolutePath()).append("\" \"").append(task.dest.getAbsolutePath()).append("\"\n");
                     }
                     // $0 is this script's own path, so it removes itself after the moves.
                     script.append("rm -f \"$0\"\n");
                     Files.writeString(shFile.toPath(), script.toString());
                     shFile.setExecutable(true);
                     new ProcessBuilder("/bin/sh", shFile.getAbsolutePath()).directory(gameDir).start();
                 }
             } catch (Exception e) {
                 // A failure here only prints a trace; the queued jars stay where they are.
                 e.printStackTrace();
             }
        }, "ObmeRel-Cleanup-Hook"));
    }

    /**
     * States are used in the order DECISION, then DOWNLOADING, then COMPLETE or ERROR; nothing
     * sets the state back to DECISION.
     */
    @Environment(EnvType.CLIENT)
    public enum State {
        DECISION,       // Show incompatibilities and buttons
        DOWNLOADING,    // Currently fetching missing mods and disabling banned mods
        COMPLETE,       // Success, suggest restart
        ERROR           // Something failed
    }

    private final List<MissingMod> missingMods;
    private final List<BannedMod> bannedMods;
    
    private State state = State.DECISION;
    private String statusText = "";
    private String errorText = "";

    // Download tracking
    private MissingMod currentDownloadingMod = null;
    /**
     * Bytes written for the current mod. It is reset to 0 per mod and read only for the progress
     * bar.
     */
    private long bytesDownloaded = 0;
    /**
     * Non-null only between a matching start packet and its end or a failure;
     * discardPartialDownload uses this to tell an unfinished file from a finished one.
     */
    private FileOutputStream fileOutputStream = null;
    /**
     * The jar the stream writes to, deleted if the transfer is abandoned.
     */
    private File downloadFile = null;
    
    private class_4185 actionButton;
    private class_4185 disconnectButton;

    /**
     * The lists are kept by reference, and their downloaded, disabled and status fields are
     * updated in place as the adjustment runs.
     */
    public AdjustModsScreen(List<MissingMod> missingMods, List<BannedMod> bannedMods) {
        super(class_2561.method_43470("ObmeRel Setup Required"));
        this.missingMods = missingMods;
        this.bannedMods = bannedMods;
    }

    @Override
    protected void method_25426() {
        // Buttons sit 50 pixels above the bottom edge; for example, with height 240 they are at y
        // 190.
        int centerX = this.field_22789 / 2;
        int bottomY = this.field_22790 - 50;

        this.method_37067();

        // In DECISION the two 100-wide buttons span centerX-110 to centerX+110, leaving a 20-pixel
        // gap around the centre.
        if (state == State.DECISION) {
            boolean hasDownloadable = missingMods.stream().anyMatch(MissingMod::isDownloadable);
            boolean hasBanned = !bannedMods.isEmpty();
            boolean canAutoAdjust = hasDownloadable || hasBanned;

            // Always show Disconnect button on the left
            disconnectButton = class_4185.method_46430(class_2561.method_43470("Disconnect"), button -> {
                disconnectFromServer();
            }).method_46434(centerX - 110, bottomY, 100, 20).method_46431();
            this.method_37063(disconnectButton);

            // Show "Auto Adjust" button on the right (always show, but disable if no adjustments needed)
            actionButton = class_4185.method_46430(class_2561.method_43470("Auto Adjust"), button -> {
                startAdjustment();
            }).method_46434(centerX + 10, bottomY, 100, 20).method_46431();
            // canAutoAdjust is false when every missing mod is manual and none are banned, since
            // Auto Adjust would then have nothing to do.
            actionButton.field_22763 = canAutoAdjust;
            this.method_37063(actionButton);
        } else if (state == State.DOWNLOADING) {
            // No buttons during download
        } else if (state == State.COMPLETE) {
            // COMPLETE offers only a centred Quit button, matching the restart message drawn for
            // that state.
            actionButton = class_4185.method_46430(class_2561.method_43470("Quit Game"), button -> {
                class_310.method_1551().method_1592();
            }).method_46434(centerX - 50, bottomY, 100, 20).method_46431();
            this.method_37063(actionButton);
        } else if (state == State.ERROR) {
            disconnectButton = class_4185.method_46430(class_2561.method_43470("Disconnect"), button -> {
                disconnectFromServer();
            }).method_46434(centerX - 50, bottomY, 100, 20).method_46431();
            this.method_37063(disconnectButton);
        }
    }

    /**
     * Passes the failure message to the connection when both the client and its connection object
     * exist, then calls method_25419 in either case.
     */
    private void disconnectFromServer() {
        if (this.field_22787 != null && this.field_22787.method_1562() != null) {
            this.field_22787.method_1562().method_48296().method_10747(class_2561.method_43470("Verification failed. Missing or banned mods."));
        }
        this.method_25419();
    }

    private void startAdjustment() {
        // The state switches before method_25426 runs, so the rebuilt layout has no buttons and
        // Auto Adjust cannot be pressed again.
        state = State.DOWNLOADING;
        this.method_25426(); // Refresh buttons to hide them
        
        // 1. Disable banned mods first
        List<String> failedBannedMoves = new ArrayList<>();
        // Every banned mod is tried even after one fails, so the error lists all of them; any
        // failure stops before downloads start.
        for (BannedMod mod : bannedMods) {
            statusText = "Disabling " + mod.clientModId + "...";
            boolean success = disableBannedMod(mod);
            if (!success) {
                failedBannedMoves.add(mod.clientModId);
            }
        }
        
        if (!failedBannedMoves.isEmpty()) {
            failDownload("Could not automatically move these banned mods (locked by game):\n" + String.join(", ", failedBannedMoves) + "\nPlease delete them manually.");
            return;
        }
        
        // 2. Start first missing downloadable mod
        startNextDownload();
    }

    /**
     * Finds the jar through the mod container's first origin path and moves it into mods/obmerel
     * temp disabled under the same file name. It returns false only if the mod is not loaded, its
     * origin is not a regular file, or an exception is thrown. A jar that cannot be moved now is
     * queued for the shutdown hook and still counts as true.
     */
    private boolean disableBannedMod(BannedMod mod) {
        try {
            Optional<ModContainer> modContainer = FabricLoader.getInstance().getModContainer(mod.clientModId);
            if (modContainer.isPresent()) {
                File jarFile = new File(modContainer.get().getOrigin().getPaths().get(0).toString());
                if (jarFile.exists() && jarFile.isFile()) {
                    File tempDisabledDir = new File(FabricLoader.getInstance().getGameDir().toFile(), "mods/obmerel temp disabled");
                    if (!tempDisabledDir.exists()) {
                        tempDisabledDir.mkdirs();
                    }
                    File destFile = new File(tempDisabledDir, jarFile.getName());
                    
                    // Try standard rename or move
                    boolean success = jarFile.renameTo(destFile);
                    if (!success) {
                        try {
                            Files.move(jarFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            success = true;
                        } catch (IOException e) {
                            success = false;
                        }
                    }
                    
                    if (success) {
                        mod.disabled = true;
                        mod.status = "Disabled";
                        return true;
                    } else {
                        // If still locked, queue it to be moved on JVM shutdown
                        queuedMoves.add(new FileMoveTask(jarFile, destFile));
                        mod.disabled = true;
                        mod.status = "Queued (Restart Required)";
                        return true; // We treat this as success, since it will be resolved on next exit!
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mod.status = "Failed (Locked)";
        return false;
    }

    /**
     * Picks the first downloadable, not yet downloaded mod in list order; for example, with a
     * manual mod, a finished one and then c, it picks c. When none is left, including when every
     * mod is manual, the screen switches to COMPLETE.
     */
    private void startNextDownload() {
        MissingMod nextMod = null;
        for (MissingMod m : missingMods) {
            if (m.isDownloadable() && !m.downloaded) {
                nextMod = m;
                break;
            }
        }

        if (nextMod == null) {
            // Done downloading!
            state = State.COMPLETE;
            this.method_25426(); // show restart button
            return;
        }

        currentDownloadingMod = nextMod;
        // Reset here because each mod's progress bar is measured against its own fileSize.
        bytesDownloaded = 0;
        statusText = "Downloading " + nextMod.fileName + "...";
        
        // Request the mod from the server
        if (ClientPlayNetworking.canSend(ObmeRelPayload.TYPE)) {
            // The end branch of handleDownloadPacket calls this method again, chaining one request
            // per mod.
            ClientPlayNetworking.send(new ObmeRelPayload("DOWNLOAD_REQUIRED_MOD|" + nextMod.modId));
        } else {
            failDownload("Lost connection to server");
        }
    }

    /**
     * Deletes any half-written jar before switching to ERROR; the reason may contain \n, which the
     * ERROR view splits into separate lines.
     */
    private void failDownload(String reason) {
        discardPartialDownload();
        state = State.ERROR;
        errorText = reason;
        this.method_25426(); // show disconnect button
    }

    /**
     * The field is cleared even when close throws, so a later discard never deletes a jar that was
     * already closed at its end packet.
     */
    private void closeOutputStream() {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileOutputStream = null;
        }
    }

    /** A jar still being written is closed and deleted, so no partial mod is loaded on the next start. */
    private void discardPartialDownload() {
        // A null stream means no transfer is open, so finished downloads are left in place.
        if (fileOutputStream != null) {
            closeOutputStream();
            downloadFile.delete();
        }
    }

    @Override
    public void method_25432() {
        // Runs the same cleanup as a failure, keeping a half-written jar out of mods.
        discardPartialDownload();
    }

    /**
     * Handles a mod download packet sent by the server
     */
    public void handleDownloadPacket(String packetData) {
        // Fields are split on |, one packet per call. Packets naming a mod other than
        // currentDownloadingMod are ignored, which also drops any that arrive when no request is
        // open.
        String[] parts = packetData.split("\\|");
        String cmd = parts[0];

        if (cmd.equals("START_MOD_DOWNLOAD")) {
            if (parts.length < 4) return;
            String modId = parts[1];
            String fileName = parts[2];
            Long.parseLong(parts[3]); // size field must be numeric

            if (currentDownloadingMod == null || !currentDownloadingMod.modId.equals(modId)) return;

            try {
                // Save directly into the active mods directory
                File modsDir = new File(FabricLoader.getInstance().getGameDir().toFile(), "mods");
                if (!modsDir.exists()) {
                    modsDir.mkdirs();
                }
                
                // fileName comes from the packet, so a name such as ../options.txt resolves
                // outside mods and is rejected before any file is touched.
                File targetFile = new File(modsDir, fileName);
                if (!isInsideDirectory(modsDir, targetFile)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // Any earlier file of the same name is replaced by an empty one before writing
                // starts.
                if (targetFile.exists()) {
                    targetFile.delete(); // override existing
                }
                targetFile.createNewFile();
                
                fileOutputStream = new FileOutputStream(targetFile);
                downloadFile = targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                failDownload("Could not create file: " + e.getMessage());
            }
        } else if (cmd.equals("MOD_DOWNLOAD_DATA")) {
            // The base64 chunk is in the fourth field; the third is not read.
            if (parts.length < 4) return;
            String modId = parts[1];
            String base64Data = parts[3];

            if (currentDownloadingMod == null || !currentDownloadingMod.modId.equals(modId)) return;
            // A data packet before its start packet, or after a failure closed the stream, is
            // dropped.
            if (fileOutputStream == null) return;

            try {
                byte[] bytes = Base64.getDecoder().decode(base64Data);
                fileOutputStream.write(bytes);
                bytesDownloaded += bytes.length;
            } catch (Exception e) {
                e.printStackTrace();
                // A bad base64 chunk or a write error ends the whole adjustment and deletes the
                // partial jar.
                failDownload("Failed writing data: " + e.getMessage());
            }
        } else if (cmd.equals("MOD_DOWNLOAD_END")) {
            if (parts.length < 2) return;
            String modId = parts[1];

            if (currentDownloadingMod == null || !currentDownloadingMod.modId.equals(modId)) return;

            // Closing first nulls the stream, so the finished jar survives any later discard.
            closeOutputStream();
            currentDownloadingMod.downloaded = true;
            
            // Proceed to next mod
            startNextDownload();
        } else if (cmd.equals("MOD_DOWNLOAD_ERROR")) {
            // An error packet fails the adjustment whatever mod id it carries, showing the third
            // field as the message.
            if (parts.length < 3) return;
            String errMsg = parts[2];
            failDownload(errMsg);
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. For example, mods plus
     * ../config.json becomes the game directory's config.json, which does not start with mods, so
     * the result is false. A name resolving to the folder itself is rejected too, as is any path
     * whose canonical form cannot be computed.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            Path base = dir.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    /**
     * Pixel offset of the list, kept at or below 0 by the clamp in method_25394 rather than here.
     */
    private double scrollAmount = 0.0;

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves the list 20 pixels; positive amounts raise the offset toward 0,
        // and the clamp at draw time stops it there.
        this.scrollAmount += verticalAmount * 20.0;
        return true;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2;

        if (state == State.DECISION) {
            // Draw Title
            context.method_27534(this.field_22793,
                class_2561.method_43470("ObmeRel Verification Failed").method_27695(class_124.field_1067, class_124.field_1061),
                centerX, 15, 0xFFFFFFFF);
            
            context.method_25300(this.field_22793,
                "Your client setup does not match server rules:",
                centerX, 30, 0xFFE0E0E0);

            // The list area runs from y 45 to scissorBottomY, 35 pixels above the buttons, leaving
            // room for the two instruction lines.
            int bottomY = this.field_22790 - 50;
            int scissorBottomY = bottomY - 35;

            // Estimated list height is 35 for headers and gaps, plus 11 per row, plus 15. For
            // example, 10 mods in all give 160. With height 240 the area is 190-35-45 = 110 high,
            // so maxScroll is 50.
            int totalHeight = 35 + missingMods.size() * 11 + bannedMods.size() * 11 + 15;
            int maxScroll = 0;
            if (totalHeight > scissorBottomY - 45) {
                maxScroll = totalHeight - (scissorBottomY - 45);
            }
            // Clamping here keeps scrollAmount in [-maxScroll, 0], so overshoot from the wheel
            // handler or a smaller list after a resize still lands in range.
            if (scrollAmount > 0) scrollAmount = 0;
            if (scrollAmount < -maxScroll) scrollAmount = -maxScroll;

            int y = 45 + (int)scrollAmount;

            if (!missingMods.isEmpty()) {
                // Rows outside 40 to scissorBottomY are skipped but still advance y, so rows
                // scrolled out of view keep their place.
                if (y >= 40 && y <= scissorBottomY) {
                    context.method_25300(this.field_22793, "§eMissing Required Mods:§r", centerX, y, 0xFFFFFFFF);
                }
                y += 10;
                for (MissingMod mod : missingMods) {
                    String desc;
                    if (mod.isDownloadable()) {
                        // Bytes to MB: 5242880 gives 5.00.
                        double sizeMB = mod.fileSize / (1024.0 * 1024.0);
                        desc = String.format("§a• %s §7(Auto-Download - %.2f MB)", mod.fileName, sizeMB);
                    } else {
                        desc = String.format("§c• %s §7(Manual Required)", mod.modId);
                    }
                    if (y >= 40 && y <= scissorBottomY) {
                        context.method_27534(this.field_22793, class_2561.method_43470(desc), centerX, y, 0xFFFFFFFF);
                    }
                    y += 11;
                }
                y += 5;
            }

            if (!bannedMods.isEmpty()) {
                if (y >= 40 && y <= scissorBottomY) {
                    context.method_25300(this.field_22793, "§eBanned Mods Installed:§r", centerX, y, 0xFFFFFFFF);
                }
                y += 10;
                for (BannedMod mod : bannedMods) {
                    // similarity is printed unscaled before a percent sign, so 87.4 shows as 87%.
                    String desc = String.format("§c• %s §7(Auto-Disable, similarity: %.0f%%)", mod.clientModId, mod.similarity);
                    if (y >= 40 && y <= scissorBottomY) {
                        context.method_27534(this.field_22793, class_2561.method_43470(desc), centerX, y, 0xFFFFFFFF);
                    }
                    y += 11;
                }
                y += 5;
            }

            // Draw Scrollbar
            if (maxScroll > 0) {
                int scrollAreaHeight = scissorBottomY - 45;
                // Thumb height is the visible share of the list, at least 10 pixels: for 110
                // visible of 160, 110/160*110 = 75.6, cut to 75.
                int scrollbarHeight = Math.max(10, (int)((float)scrollAreaHeight / totalHeight * scrollAreaHeight));
                // Thumb offset follows the scrolled share: at scrollAmount -25 of maxScroll 50,
                // 0.5 * (110-75) = 17.5, cut to 17, so the thumb's y is 62.
                int scrollbarY = 45 + (int)((-scrollAmount / maxScroll) * (scrollAreaHeight - scrollbarHeight));
                int scrollbarX = centerX + 150;
                context.method_25294(scrollbarX, 45, scrollbarX + 2, scissorBottomY, 0x80000000);
                context.method_25294(scrollbarX, scrollbarY, scrollbarX + 2, scrollbarY + scrollbarHeight, 0xFFFFFFFF);
            }

            context.method_25300(this.field_22793, "Click §eAuto Adjust§r to automatically disable banned mods",
                centerX, bottomY - 25, 0xFFAAAAAA);
            context.method_25300(this.field_22793, "and install the required mods.",
                centerX, bottomY - 15, 0xFFAAAAAA);
        } else if (state == State.DOWNLOADING) {
            context.method_27534(this.field_22793,
                class_2561.method_43470("ObmeRel Adjusting Setup").method_27695(class_124.field_1067, class_124.field_1065),
                centerX, 40, 0xFFFFFFFF);
            
            context.method_25300(this.field_22793, statusText, centerX, centerY - 35, 0xFFFFFFFF);

            // No bar is drawn for a size of 0 or less, which would otherwise divide by zero.
            if (currentDownloadingMod != null && currentDownloadingMod.fileSize > 0) {
                // For example, 3 MB of 12 MB gives 0.25 and a fill of 50 of the 200 pixels; the
                // clamp keeps data longer than fileSize from overflowing the bar.
                double progress = (double) bytesDownloaded / currentDownloadingMod.fileSize;
                progress = Math.min(1.0, Math.max(0.0, progress));
                
                // Draw actual progress bar
                context.method_25294(centerX - 100, centerY - 10, centerX + 100, centerY + 10, 0xFF555555);
                int fillWidth = (int)(200 * progress);
                context.method_25294(centerX - 100, centerY - 10, centerX - 100 + fillWidth, centerY + 10, 0xFF55FF55);
                
                String progressText = String.format("%.1f MB / %.1f MB (%.0f%%)", 
                    bytesDownloaded / (1024.0 * 1024.0), 
                    currentDownloadingMod.fileSize / (1024.0 * 1024.0), 
                    progress * 100.0);
                context.method_25300(this.field_22793, progressText, centerX, centerY + 20, 0xFFCCCCCC);
            }
        } else if (state == State.COMPLETE) {
            context.method_27534(this.field_22793,
                class_2561.method_43470("Adjustments Complete").method_27695(class_124.field_1067, class_124.field_1060),
                centerX, centerY - 45, 0xFFFFFFFF);
            
            context.method_25300(this.field_22793, "All required mods were downloaded,", centerX, centerY - 20, 0xFFFFFFFF);
            // Any queued jar means its move still waits for the game to exit, so the second line
            // of text changes.
            boolean hasQueued = bannedMods.stream().anyMatch(m -> "Queued (Restart Required)".equals(m.status));
            if (hasQueued) {
                context.method_25300(this.field_22793, "and banned mods will be moved when you exit.", centerX, centerY - 10, 0xFFFFFFFF);
            } else {
                context.method_25300(this.field_22793, "and all banned mods were moved to 'mods/obmerel temp disabled'.", centerX, centerY - 10, 0xFFFFFFFF);
            }
            context.method_25300(this.field_22793, "Please close the game and restart Minecraft to apply changes.",
                centerX, centerY + 10, 0xFFCCCCCC);
        } else if (state == State.ERROR) {
            context.method_27534(this.field_22793,
                class_2561.method_43470("Adjustment Failed").method_27695(class_124.field_1067, class_124.field_1061),
                centerX, centerY - 40, 0xFFFFFFFF);
            
            context.method_25300(this.field_22793, "An error occurred during adjustment:", centerX, centerY - 15, 0xFFAAAAAA);
            
            // Each \n-separated line of the reason is drawn 12 pixels below the previous one,
            // starting at the vertical centre.
            String[] errorLines = errorText.split("\n");
            int errorY = centerY;
            for (String errLine : errorLines) {
                context.method_25300(this.field_22793, "§c" + errLine, centerX, errorY, 0xFFFFFFFF);
                errorY += 12;
            }
        }
    }
}
