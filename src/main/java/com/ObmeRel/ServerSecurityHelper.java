package com.ObmeRel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * The shared secret and the hash that both halves use to sign the handshake and the memory-scan
 * payloads.
 */
public final class ServerSecurityHelper {

    private static final String SECURITY_KEY = "ObmeRel-Connection-Key-V3";

    private ServerSecurityHelper() {
    }

    public static String getSecurityKey() {
        return SECURITY_KEY;
    }

    /**
     * Returns SHA-512 as 128 lowercase hex characters, or null if the algorithm is unavailable.
     */
    public static String calculateHash(String data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
