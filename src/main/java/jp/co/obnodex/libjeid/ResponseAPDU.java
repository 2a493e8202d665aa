/*
 * Holds a card response split into the status bytes SW1 and SW2 and an optional body, with a
 * success check and a combined status word.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.Hex;

class ResponseAPDU
{
    private int sw1;
    private int sw2;
    private byte[] data;

    /**
     * This constructor leaves data null, so getData returns null for such a response.
     */
    protected ResponseAPDU (int sw1, int sw2) {
        this.sw1 = sw1;
        this.sw2 = sw2;
    }

    /**
     * The last two bytes are the status and the rest is the body, e.g. {0x12, 0x90, 0x00} gives
     * data {0x12} and getSw 0x9000. Fewer than two bytes throws.
     */
    protected ResponseAPDU (byte[] res) throws IOException {
        if (res.length < 2) {
            throw new IOException ("too short response");
        }
        this.sw1 = res[res.length - 2] & 0xff;
        this.sw2 = res[res.length - 1] & 0xff;
        this.data = Arrays.copyOfRange (res, 0, res.length - 2);
    }

    @Override
    public String toString () {
        if (data == null || data.length == 0) {
            return String.format ("SW1=%02X SW2=%02X", sw1, sw2);
        } else {
            return String.format ("SW1=%02X SW2=%02X DATA=%s", sw1, sw2,
                                  Hex.encode (this.data));
        }
    }

    public boolean isSuccess () {
        return (sw1 == 0x90 && sw2 == 0x00);
    }

    public int getSw1 () {
        return sw1;
    }

    public int getSw2 () {
        return sw2;
    }

    public int getSw () {
        return (sw1 << 8) | sw2;
    }

    public byte[] getData () {
        return data;
    }

    public int getCounter () throws IOException {
        if (sw1 != 0x63) {
            throw new IOException ("unexpected: " + toString ());
        }
        // Only an SW1 of 0x63 is accepted, and the low four bits of SW2 are returned, e.g. 63 C2
        // gives 2.
        return sw2 & 0x0F;
    }
}
