/*
 * Reads tag-length-value objects one after another from a byte array, tracking the read position
 * in pos. Tags are one byte unless setTagSize(2) is called before reading; lengths are a single
 * byte or the 0x82 long form. readObject() returns null at the end of the data or on a 0xFF tag
 * byte, and throws IOException when a tag, length or value runs past the end.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.Arrays;

/**
 * DriverLicenseParserクラス
 *
 */
class DriverLicenseParser {
    private int pos;
    private int size;
    private byte[] encoded;
    private int tagsize;

    public DriverLicenseParser(byte[] encoded) {
        this.encoded = encoded;
        this.pos = 0;
        this.size = encoded.length;
        this.tagsize = 1;
    }

    public void setTagSize(int len) {
        this.tagsize = len;
    }

    public DriverLicenseTagObject readObject() throws IOException {
        int tag = 0;
        if (this.pos >= this.size) {
            return null;
        }
        tag = this.encoded[this.pos++] & 0xFF;
        // 0xFFは終端
        if (tag == 0xFF) {
            return null;
        }
        if (this.tagsize == 2) {
            if (this.pos >= this.size) {
                throw new IOException("incomplete tag");
            }
            tag = tag << 8 | this.encoded[this.pos++] & 0xFF;
        }
        if (this.pos >= this.size) {
            throw new IOException("no length");
        }
        int length = this.encoded[this.pos++] & 0xFF;
        // Only two length bytes are accepted: 82 01 2C gives 0x012C = 300, while 81 or 83 throw.
        if ((length & 0x80) != 0) {
            int lenlen = (length & 0x7F);
            switch (lenlen) {
            case 2:
                if (this.size - this.pos < lenlen) {
                    throw new IOException("incomplete length");
                }
                length = 0;
                for (int i = 0; i < lenlen; i++) {
                    length = (length<<8) + (this.encoded[this.pos++] & 0xFF);
                }
                break;
            default:
                throw new IOException("unexpected length of length: "+lenlen);
            }
        }
        // Guards the copy so a value never extends past the array.
        if (length > this.size - this.pos) {
            throw new IOException("invalid length: "+length);
        }
        byte[] val = Arrays.copyOfRange(this.encoded, this.pos, this.pos+length);
        this.pos += length;
        return new DriverLicenseTagObject(tag, val);
    }
}
