/*
 * Static helpers for pairing: random hex tokens, an HMAC-SHA256 proof that binds a shared secret
 * to host id, client id and receiver nonce, and a constant-time comparison for checking such
 * proofs.
 */
package com.pelririo.nelkano.platform.android.secondscreen;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PairingCrypto {
    private PairingCrypto() { }

    /**
     * Returns two hex characters per requested byte, so 18 bytes give 36 characters.
     */
    static String randomToken(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return hex(value);
    }

    static String proof(String secret, String hostId, String clientId, String receiverNonce) {
        // With no secret, the result is an empty proof rather than an exception.
        if (secret == null || secret.isEmpty()) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Newline separators keep the three fields apart inside the MAC input.
            String input = hostId + "\n" + clientId + "\n" + receiverNonce;
            return hex(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * MessageDigest.isEqual does not stop at the first differing byte; a null on either side never
     * matches.
     */
    static boolean matches(String expected, String actual) {
        if (expected == null || actual == null) return false;
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8),
            actual.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] value = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // Masking makes the byte unsigned. For example, byte -89 becomes 167, whose high
            // nibble 10 gives a and low nibble 7 gives 7.
            int current = bytes[index] & 0xff;
            value[index * 2] = digits[current >>> 4];
            value[index * 2 + 1] = digits[current & 0x0f];
        }
        return new String(value);
    }
}
