/*
 * Decrypts a response whose data is a DO'86': it checks the tag, takes the value, requires the 01
 * indicator at its start, and decrypts the rest with 3DES under ksenc before unpadding.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;

import jp.co.obnodex.libjeid.util.Hex;

class RCResponseAPDU extends ResponseAPDU {
    private byte[] ksenc;

    public RCResponseAPDU(ResponseAPDU res, byte[] ksenc)
            throws IOException {
        super(responseApduToBytes(res));
        this.ksenc = ksenc;
    }

    public byte[] getDecryptedData() throws IOException {
        // Validation
        byte[] respBytes = getData();
        if ((respBytes[0]&0xFF) != 0x86) {
            throw new IOException("this is not SM ResponseAPDU: " +
                                  Hex.encode(respBytes));
        }
        ASN1PartialParser parser = new ASN1PartialParser(respBytes);
        // As in ProtectedResponseAPDU, getPos marks the value start and getSize the end of the
        // object, so only the value bytes are kept.
        respBytes = Arrays.copyOfRange(respBytes,
                                       parser.getPos(),
                                       parser.getSize());
        if ((respBytes[0]&0xFF) != 0x01) {
            throw new IOException("invalid data: " +
                                  Hex.encode(respBytes));
        }
        byte[] encrypted = Arrays.copyOfRange(respBytes, 1, respBytes.length);
        
        byte[] key = ksenc;
        // A 16-byte key becomes 24 bytes by repeating its first 8 bytes; other lengths are used as
        // given.
        if (ksenc.length == 16) {
            key = ByteBuffer.allocate(24)
                            .put(ksenc)
                            .put(Arrays.copyOfRange(ksenc, 0, 8))
                            .array();
        }
        
        // Decryption or unpadding errors surface as IOException.
        try {
            return BAC.unpad(BAC.tripleDES(encrypted, key, Cipher.DECRYPT_MODE));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Same data-plus-status rebuild as in ProtectedResponseAPDU.
     */
    private static byte[] responseApduToBytes(ResponseAPDU res) {
        return ByteBuffer.allocate(2 + res.getData().length)
                   .put(res.getData())
                   .put((byte) res.getSw1())
                   .put((byte) res.getSw2())
                   .array();
    }
}
