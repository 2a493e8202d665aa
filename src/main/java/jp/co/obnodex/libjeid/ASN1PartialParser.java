/*
 * Reads only the tag and length header of the first BER TLV in a byte array. It gives the value
 * offset and the end of that TLV, so a caller can split off one element without decoding it.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;

/**
 * 先頭の TLV のタグと長さだけを読む.
 */
class ASN1PartialParser {
    private int pos;
    private int size;

    ASN1PartialParser(byte[] encoded) throws IOException {
        try {
            int p = 0;
            // A low tag byte of 1f means a multi-byte tag; each later tag byte has bit 8 set
            // except the last.
            if ((encoded[p++] & 0x1f) == 0x1f) {
                while ((encoded[p++] & 0x80) != 0) {
                }
            }
            int len = encoded[p++] & 0xff;
            if ((len & 0x80) != 0) {
                int n = len & 0x7f;
                // The long form allows 1 to 3 length bytes, so 0x80 (indefinite) and 0x84 or more
                // are rejected. Example: 30 82 01 00 gives n 2 and length 256, so the value starts
                // at 4 and the TLV size is 260. Reading past the array becomes "incomplete TLV".
                if (n == 0 || n > 3) {
                    throw new IOException("unexpected length of length: " + n);
                }
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (encoded[p++] & 0xff);
                }
            }
            pos = p;
            size = p + len;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("incomplete TLV", e);
        }
    }

    /**
     * @return offset of the value
     */
    int getPos() {
        return pos;
    }

    /**
     * @return size of the whole TLV: tag, length and value
     */
    int getSize() {
        return size;
    }
}
