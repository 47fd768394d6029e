package com.zalnoren.mbs.impl.services.useradmin;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 hash of the bytes given to update(); digest() returns it and makes the
 * instance ready for the next use.
 */
class SHA1 {
    private final MessageDigest md;

    SHA1() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available");
        }
    }

    void update(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    byte[] digest() {
        return md.digest();
    }
}
