/*
 * Checks and unwraps a secure-messaging response. Its data field is read as an optional DO'87', a
 * required DO'99' holding the status and a required DO'8E'; the MAC over ssc, DO'87' and DO'99'
 * must match the DO'8E' contents, after which DO'87' is decrypted under ksenc and unpadded. The
 * result is a plain ResponseAPDU with that data and the status bytes from DO'99'.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;

import jp.co.obnodex.libjeid.util.Hex;

class ProtectedResponseAPDU extends ResponseAPDU {
    private byte[] ksenc;
    private byte[] ksmac;
    private long ssc;

    public ProtectedResponseAPDU(ResponseAPDU res, byte[] ksenc,
            byte[] ksmac, long ssc) throws IOException {
        super(responseApduToBytes(res));
        this.ksenc = ksenc;
        this.ksmac = ksmac;
        this.ssc = ssc;
    }

    public ResponseAPDU getUnprotectedResponseAPDU() throws IOException {
        // A failing outer status is handed back unchanged, with no parsing or checks.
        if (!isSuccess()) {
            return this;
        }
        byte[] do87 = new byte[0];
        byte[] do87Data = null;
        int offset = 0;
        byte[] respBytes = getData();
        // getPos is the start of the value and getSize the end of the whole object, as the slices
        // use them: 87 11 01 plus 16 bytes gives pos 2 and size 19, so do87 is the first 19 bytes
        // and do87Data starts with the 01 indicator.
        if ((respBytes[offset]&0xFF) == 0x87) {
            ASN1PartialParser parser =
                new ASN1PartialParser(respBytes);
            int dataPos = parser.getPos();
            int dataSize = parser.getSize();
            do87 = Arrays.copyOf(respBytes, dataSize);

            // Padding indicator must be 01
            if ((do87[dataPos]&0xFF) != 0x01) {
                throw new IllegalStateException("DO'87' malformed: " +
                                                Hex.encode(respBytes));
            }

            do87Data = Arrays.copyOfRange(do87, dataPos, dataSize);
            offset += dataSize;
        }
        if ((respBytes[offset]&0xFF) != 0x99) {
            throw new IllegalStateException("Missing DO'99' in Response APDU: " +
                    Hex.encode(respBytes));
        }

        // The parser sees only the bytes from DO'99' on; for 99 02 90 00 the size is 4, which
        // moves offset onto DO'8E'.
        ASN1PartialParser parser =
            new ASN1PartialParser(Arrays.copyOfRange(respBytes, offset,
                                                     respBytes.length - 1));
        int do99Pos = offset;
        offset += parser.getSize();
        byte[] do99 = Arrays.copyOfRange(respBytes, do99Pos, offset);
        ResponseAPDU rsp = new ResponseAPDU(do99);
        if (!rsp.isSuccess()) {
            // Return the error status as is
            return rsp;
        }
        byte sw1 = (byte) rsp.getSw1();
        byte sw2 = (byte) rsp.getSw2();
        if ((respBytes[offset]&0xFF) != 0x8E) {
            throw new IllegalStateException("DO'8E' is mandatory, when DO'87' or DO'99' is present");
        }
        int checksumLen = respBytes[offset+1]&0xFF;
        byte[] checksum = Arrays.copyOfRange(respBytes, offset + 2,
                                             offset + 2 + checksumLen);

        // The MAC covers DO'87' and DO'99' exactly as received, with ssc in front; DO'8E' itself
        // is left out.
        byte[] expectedMac = BAC.mac(BAC.pad(ByteBuffer.allocate(8 + do87.length + do99.length)
                                .putLong(ssc)
                                .put(do87)
                                .put(do99)
                                .array()), ksmac);
        if (!Arrays.equals(checksum, expectedMac))
            throw new IllegalStateException("Checksum is incorrect. CC: " +
                                            Hex.encode(expectedMac) +
                                            ", DO'8E' data: " +
                                            Hex.encode(checksum));

        byte[] data = new byte[0];
        if (do87Data != null) {
            // The first value byte is the 01 indicator, so decryption starts after it; with no
            // DO'87' the data stays empty.
            byte[] encrypted = Arrays.copyOfRange(do87Data, 1, do87Data.length);
            byte[] decrypted = BAC.tripleDES(encrypted, ksenc, Cipher.DECRYPT_MODE);
            data = BAC.unpad(decrypted);
        }

        return new ResponseAPDU(ByteBuffer.allocate(2 + data.length)
                   .put(data)
                   .put(sw1)
                   .put(sw2)
                   .array());
    }

    /**
     * Rebuilds data followed by SW1 and SW2 so the parent constructor gets the full response
     * bytes.
     */
    private static byte[] responseApduToBytes(ResponseAPDU res) {
        return ByteBuffer.allocate(2 + res.getData().length)
                   .put(res.getData())
                   .put((byte) res.getSw1())
                   .put((byte) res.getSw2())
                   .array();
    }
}
