/*
 * Runs the BAC handshake for one card session. It is built from the caller's key material and the
 * card's 8-byte challenge, produces the 40-byte EXTERNAL AUTHENTICATE payload, then checks the
 * card's 40-byte answer and derives KSenc, KSmac and the starting send sequence counter from it.
 * setResponseData must follow getExternalAuthenticateData on the same instance, because both use
 * the RND.IFD and K.IFD drawn in the constructor. The session key getters return null until it
 * succeeds. The static 3DES, padding, MAC and key-derivation helpers also serve secure messaging.
 */
package jp.co.obnodex.libjeid;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Basic Access Control (ICAO 9303): mutual authentication, session keys and the send sequence
 * counter, with the 3DES, padding and retail MAC primitives secure messaging uses.
 */
class BAC {
    private static final SecureRandom RANDOM = new SecureRandom();

    private BACKey key;
    private byte[] rndICC;
    /**
     * RND.IFD and K.IFD are random per instance; the answer check compares against these same
     * values.
     */
    private byte[] rndIFD = new byte[8];
    private byte[] kIFD = new byte[16];
    /**
     * Parity adjustment is on by default and is applied to Kenc and Kmac on each use and to the
     * session keys when they are derived.
     */
    private boolean adjust = true;
    private byte[] ksenc;
    private byte[] ksmac;
    private long ssc;

    BAC(BACKey key, byte[] rndICC) {
        this.key = key;
        this.rndICC = rndICC;
        RANDOM.nextBytes(rndIFD);
        RANDOM.nextBytes(kIFD);
    }

    /**
     * With false, the DES parity bits of the keys are left as derived.
     */
    void enableAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    /**
     * @return E.IFD || M.IFD (40 bytes) for EXTERNAL AUTHENTICATE
     */
    byte[] getExternalAuthenticateData() {
        // S is RND.IFD || RND.ICC || K.IFD, 32 bytes, so it encrypts to 32 bytes without padding;
        // pad makes it 40 bytes for the 8-byte MAC, giving 40 bytes in all.
        byte[] s = ByteBuffer.allocate(32).put(rndIFD).put(rndICC).put(kIFD).array();
        byte[] eIFD = tripleDES(s, adjust(key.getKenc()), Cipher.ENCRYPT_MODE);
        byte[] mIFD = mac(pad(eIFD), adjust(key.getKmac()));
        return ByteBuffer.allocate(40).put(eIFD).put(mIFD).array();
    }

    /**
     * Checks E.ICC || M.ICC and derives the session keys and the send sequence counter.
     */
    void setResponseData(byte[] res) throws InvalidBACKeyException {
        if (res == null || res.length != 40) {
            throw new InvalidBACKeyException("unexpected response length");
        }
        byte[] eICC = Arrays.copyOf(res, 32);
        byte[] mICC = Arrays.copyOfRange(res, 32, 40);
        // The MAC is checked over the ciphertext before decrypting, so a wrong key shows up here
        // as a MAC mismatch.
        if (!Arrays.equals(mICC, mac(pad(eICC), adjust(key.getKmac())))) {
            throw new InvalidBACKeyException("MAC of the response is incorrect");
        }
        byte[] r = tripleDES(eICC, adjust(key.getKenc()), Cipher.DECRYPT_MODE);
        // The plaintext is RND.ICC || RND.IFD || K.ICC; both nonces must come back in that order
        // or the answer is rejected.
        if (!Arrays.equals(Arrays.copyOf(r, 8), rndICC)
                || !Arrays.equals(Arrays.copyOfRange(r, 8, 16), rndIFD)) {
            throw new InvalidBACKeyException("nonce of the response is incorrect");
        }
        // The session seed is K.IFD XOR K.ICC, where K.ICC is bytes 16 to 31 of the plaintext.
        byte[] seed = new byte[16];
        for (int i = 0; i < 16; i++) {
            seed[i] = (byte) (kIFD[i] ^ r[16 + i]);
        }
        ksenc = adjust(deriveKey(seed, 1));
        ksmac = adjust(deriveKey(seed, 2));
        // SSC joins the last 4 bytes of RND.ICC with the last 4 of RND.IFD, read as one big-endian
        // long.
        ssc = ByteBuffer.allocate(8).put(rndICC, 4, 4).put(rndIFD, 4, 4).getLong(0);
    }

    byte[] getKSenc() {
        return ksenc;
    }

    byte[] getKSmac() {
        return ksmac;
    }

    /**
     * Increments the send sequence counter and returns the new value.
     */
    long incrementSSC() {
        // Pre-increment, so the first protected command uses the initial value plus one.
        return ++ssc;
    }

    /**
     * First 16 bytes of SHA-1(seed || counter).
     */
    static byte[] deriveKey(byte[] seed, int counter) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(seed);
            // The counter is appended as 4 big-endian bytes, so 1 becomes 00 00 00 01.
            md.update(ByteBuffer.allocate(4).putInt(counter).array());
            return Arrays.copyOf(md.digest(), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] adjust(byte[] key) {
        if (!adjust) {
            return key;
        }
        // Works on a copy, so the caller's key bytes stay as they were.
        byte[] k = key.clone();
        for (int i = 0; i < k.length; i++) {
            // Keeps the upper 7 bits and sets the low bit so the byte's bit count is odd: 0x00
            // becomes 0x01, and 0x03 becomes 0x02.
            int b = k[i] & 0xfe;
            k[i] = (byte) (b | (Integer.bitCount(b) % 2 == 0 ? 1 : 0));
        }
        return k;
    }

    /**
     * ISO/IEC 9797-1 padding method 2.
     */
    static byte[] pad(byte[] data) {
        // Always adds at least one byte: 8 bytes become 16, with 0x80 at index 8 and zeros after
        // it; empty input becomes 80 followed by seven zeros.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    static byte[] unpad(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) {
            i--;
        }
        // Empty input, all zeros, or a last non-zero byte other than 0x80 are all rejected.
        if (i < 0 || (data[i] & 0xff) != 0x80) {
            throw new IllegalArgumentException("invalid padding");
        }
        return Arrays.copyOf(data, i);
    }

    /**
     * Two- or three-key 3DES in CBC mode with a zero IV and no padding.
     */
    static byte[] tripleDES(byte[] data, byte[] key, int mode) {
        // A 16-byte two-key value is expanded to K1 || K2 || K1; other lengths go to the cipher
        // unchanged. With NoPadding, the data length must be a multiple of 8.
        byte[] k = key.length == 16
            ? ByteBuffer.allocate(24).put(key).put(key, 0, 8).array() : key;
        return cipher("DESede", k, mode, data);
    }

    /**
     * ISO/IEC 9797-1 MAC algorithm 3 (retail MAC) over already padded data.
     */
    static byte[] mac(byte[] padded, byte[] key) {
        byte[] k1 = Arrays.copyOf(key, 8);
        byte[] k2 = Arrays.copyOfRange(key, 8, 16);
        byte[] cbc = cipher("DES", k1, Cipher.ENCRYPT_MODE, padded);
        // Only the last CBC block is kept; it is decrypted with K2 (key bytes 8 to 15) and
        // encrypted again with K1 (bytes 0 to 7).
        byte[] last = Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length);
        last = cipher("DES", k2, Cipher.DECRYPT_MODE, last);
        return cipher("DES", k1, Cipher.ENCRYPT_MODE, last);
    }

    private static byte[] cipher(String alg, byte[] key, int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance(alg + "/CBC/NoPadding");
            // Every call uses a zero IV, so each call starts a fresh CBC chain.
            c.init(mode, new SecretKeySpec(key, alg), new IvParameterSpec(new byte[8]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
