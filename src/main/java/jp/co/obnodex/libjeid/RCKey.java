/*
 * Derives keys from a number, uppercased with Locale.US so the result does not depend on the
 * device locale. The seed is the first 16 bytes of the SHA-1 of the number's bytes, and the
 * encryption and MAC keys are both that same seed.
 */
package jp.co.obnodex.libjeid;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;

public class RCKey extends BACKey {
    String number;

    public RCKey(String number) {
        this.number = number.toUpperCase(Locale.US);
    }
    
    @Override
    protected byte[] getKseed() {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        byte[] h = md.digest(this.number.getBytes());
        return Arrays.copyOf(h, 16);
    }
    
    @Override
    protected byte[] getKenc() {
        return getKseed();
    }

    @Override
    protected byte[] getKmac() {
        return getKseed();
    }
    
    /**
     * The 16-byte key is stretched to 24 bytes by repeating its first 8, and the number is
     * followed by 80 00 00 00 before encryption, so a 12-byte number gives a 16-byte input.
     */
    protected byte[] getAuthenticationCode(byte[] kEnc) {
        byte[] key = ByteBuffer.allocate(kEnc.length + 8)
                     .put(kEnc)
                     .put(Arrays.copyOfRange(kEnc, 0, 8))
                     .array();
        byte[] input = ByteBuffer.allocate(number.getBytes().length + 4)
                       .put(number.getBytes())
                       .put(new byte[] { (byte) 0x80, 0, 0, 0 })
                       .array();
        return BAC.tripleDES(input, key, Cipher.ENCRYPT_MODE);
    }
}
