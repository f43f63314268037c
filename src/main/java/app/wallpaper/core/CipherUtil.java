package app.wallpaper.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Salted SHA-256 hashes for the values SlotStore keeps. A hash is stored with its salt,
 * as {salt}${hex SHA-256 of salt + text}, so it can be checked later.
 */
public abstract class CipherUtil {
    private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * @return {@code length} random letters and digits
     */
    public static String randomSalt(int length) {
        StringBuilder salt = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is uniform over the 62 letters and digits.
            salt.append(SALT_CHARS.charAt(random.nextInt(SALT_CHARS.length())));
        }
        return salt.toString();
    }

    /**
     * @return the salt, '$' and the hex SHA-256 of salt + text
     */
    public static String saltedHash(String text, String salt) {
        try {
            // The salt goes before the text, matching the order matchesHash uses when it hashes
            // again.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hash = new StringBuilder(salt).append('$');
            for (byte b : digest) {
                // Two lowercase hex digits per byte, 64 characters after the '$'.
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex); // every Java platform has SHA-256
        }
    }

    /**
     * Checks {@code text} against a hash made by {@link #saltedHash}, with the salt stored in it.
     */
    public static boolean matchesHash(String text, String storedHash) {
        // The salt holds no '$', so the first '$' ends it. A value without '$' never matches.
        int sep = storedHash.indexOf('$');
        // Both hashes are compared as whole byte arrays. Arrays of different lengths give false.
        return sep >= 0 && MessageDigest.isEqual(
                saltedHash(text, storedHash.substring(0, sep)).getBytes(StandardCharsets.UTF_8),
                storedHash.getBytes(StandardCharsets.UTF_8));
    }
}
