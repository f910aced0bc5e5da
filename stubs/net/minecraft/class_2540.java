// Stand-in for Minecraft's PacketByteBuf: VarInt-prefixed UTF-8 strings in a growable byte buffer.
package net.minecraft;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Unlike Minecraft's one netty buffer, written and read bytes are kept apart: toByteArray gives
 * only what was written, and reads see only the constructor's bytes.
 */
public class class_2540 {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final byte[] readable;
    private int readerIndex;

    /** A buffer to write into. */
    public class_2540() {
        this(new byte[0]);
    }

    /** A buffer to read the given bytes from. */
    public class_2540(byte[] bytes) {
        this.readable = bytes;
    }

    public byte[] toByteArray() {
        return written.toByteArray();
    }

    /** Writes a string of at most maxLength characters. */
    public class_2540 method_10788(String value, int maxLength) {
        if (value.length() > maxLength) {
            // Minecraft throws netty's EncoderException for these limits, and DecoderException
            // when reading; this stub throws IllegalArgumentException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        int length = bytes.length;
        while ((length & -128) != 0) {
            written.write(length & 127 | 128);
            length >>>= 7;
        }
        written.write(length);
        written.writeBytes(bytes);
        return this;
    }

    /** Reads a string of at most maxLength characters. */
    public String method_10800(int maxLength) {
        int length = 0;
        int shift = 0;
        byte read;
        do {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            read = readByte();
            length |= (read & 127) << shift;
            shift += 7;
        } while ((read & 128) != 0);
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (readerIndex + length > readable.length) {
            throw new IllegalArgumentException("Not enough bytes for a string of " + length + " bytes");
        }
        String value = new String(Arrays.copyOfRange(readable, readerIndex, readerIndex + length), StandardCharsets.UTF_8);
        readerIndex += length;
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        }
        return value;
    }

    private byte readByte() {
        if (readerIndex >= readable.length) throw new IllegalArgumentException("No bytes left to read");
        return readable[readerIndex++];
    }
}
