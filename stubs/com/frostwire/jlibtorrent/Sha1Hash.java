// Stand-in for jlibtorrent written for this project (see SessionManager for why and how it works).
package com.frostwire.jlibtorrent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Sha1Hash {

    private final byte[] bytes;

    Sha1Hash(byte[] bytes) { this.bytes = bytes.clone(); }

    /** Parses 40 hex characters, upper or lower case. */
    static Sha1Hash fromHex(String hex) {
        byte[] b = new byte[20];
        for (int i = 0; i < 20; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Sha1Hash(b);
    }

    static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes); }

    @Override
    public int hashCode() { return Arrays.hashCode(bytes); }
}
