/*
 * Helpers shared by the client tests. encode and received frame and read back plugin-message
 * strings with the same 1048576 argument, so a string survives the round trip. jar writes small
 * mod jars for the server's and the client's mod folders.
 */
package com.ObmeRel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_2540;

import org.bukkit.entity.Player;

/** Messages as the payload codec frames them, and mod jars. */
public final class TestSupport {
    public static final String CHANNEL = "obmerel:connection";

    private TestSupport() {
    }

    public static byte[] encode(String data) {
        return new class_2540().method_10788(data, 1048576).toByteArray();
    }

    public static List<String> received(Player player) {
        // Messages on any other channel are dropped before decoding.
        return player.getSentPluginMessages().stream().filter(m -> m.channel().equals(CHANNEL))
                .map(m -> new class_2540(m.data()).method_10800(1048576)).toList();
    }

    /** A jar with a fabric.mod.json for the id (none when null) and the given name, content pairs. */
    public static Path jar(Path file, String modId, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        // Closing the zip stream when the try block ends writes the archive's central directory,
        // so the jar is complete before its path is returned.
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            if (modId != null) {
                zip.putNextEntry(new ZipEntry("fabric.mod.json"));
                zip.write(("{\"schemaVersion\": 1, \"id\": \"" + modId + "\", \"version\": \"1.0\"}").getBytes(StandardCharsets.UTF_8));
            }
            // Entries are read as name, content pairs; an odd count makes entries[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
