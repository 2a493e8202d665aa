/*
 * Turns a buffer of two-byte JIS pairs into DriverLicenseCharacter objects once, at construction,
 * and then renders them as plain text, HTML or JSON. Ordinary pairs go through the JIS2UNI lookup,
 * while pairs led by 0xFF become characters with codes 0xFFF1 to 0xFFF7 or 0xFFFA. The
 * external-character set is used only by toHTML and toJSON, and the one-argument constructor
 * leaves it null.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.obnodex.libjeid.priv.json.JsonArray;
import jp.co.obnodex.libjeid.util.JIS2UNI;

public class DLString {

    private DriverLicenseCharacter[] chars;
    private DriverLicenseExternalCharactors extChars;
    private byte[] encoded;

    public DLString(byte[] encoded, DriverLicenseExternalCharactors extChars) throws IOException {
        this.encoded = encoded;
        // extChars is assigned after decode, so decoding never depends on it.
        decode();
        this.extChars = extChars;
    }

    public DLString(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    protected byte[] getEncoded() {
        return this.encoded;
    }

    private char jis2uni(int b1, int b2) throws IOException {
        // The key joins both bytes, e.g. 0x30 and 0x21 give 0x3021. A pair not in the table throws
        // with both bytes shown in hex.
        Integer uni = JIS2UNI.table.get((b1 << 8) | b2);
        if (uni == null) {
            throw new IOException(String.format("invalid jis: %02X%02X", b1, b2));
        }
        return (char) uni.intValue();
    }

    private char jis2unicode_native(int b1, int b2) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The three bytes before the pair are the ISO-2022-JP escape into the two-byte set, so the
        // decoded string's first char is that pair's character.
        buf.write(0x1b);
        buf.write(0x24);
        buf.write(0x42);
        buf.write(b1);
        buf.write(b2);
        String s = new String(buf.toByteArray(), "ISO-2022-JP");
        char c = s.charAt(0);
        switch (c) {
        // Fullwidth results are replaced with MINUS SIGN U+2212 and WAVE DASH U+301C.
        case 0xff0d: // fullwidth dash
            c = 0x2212;
            break;
        case 0xff5e: // fullwidth tilda
            c = 0x301c;
            break;
        default:
            break;
        }
        return c;
    }

    private void decode() throws IOException {
        List<DriverLicenseCharacter> chars = new ArrayList<>();
        // An odd length throws before any character is decoded. An empty buffer yields no
        // characters, and isEmpty then returns true.
        if ((this.encoded.length % 2) != 0) {
            throw new IOException(String.format("invalid jis: odd buffer"));
        }

        for (int i = 0; i + 1 < this.encoded.length; i = i + 2) {
            int b1 = this.encoded[i] & 0xff;
            int b2 = this.encoded[i + 1] & 0xff;

            // A 0xFF lead byte maps to 0xFF00 plus the second byte only for F1 to F7 and FA, e.g.
            // FF F3 gives 0xFFF3. Any other second byte adds no character, so that pair is
            // dropped.
            if (b1 == 0xff) { // gaiji
                switch (b2) {
                case 0xf1:
                    chars.add(new DriverLicenseCharacter(0xfff1));
                    break;
                case 0xf2:
                    chars.add(new DriverLicenseCharacter(0xfff2));
                    break;
                case 0xf3:
                    chars.add(new DriverLicenseCharacter(0xfff3));
                    break;
                case 0xf4:
                    chars.add(new DriverLicenseCharacter(0xfff4));
                    break;
                case 0xf5:
                    chars.add(new DriverLicenseCharacter(0xfff5));
                    break;
                case 0xf6:
                    chars.add(new DriverLicenseCharacter(0xfff6));
                    break;
                case 0xf7:
                    chars.add(new DriverLicenseCharacter(0xfff7));
                    break;
                case 0xfa:
                    chars.add(new DriverLicenseCharacter(0xfffa));
                    break;
                }
            } else {
                chars.add(new DriverLicenseCharacter(jis2uni(b1, b2)));
            }
        }

        this.chars = chars.toArray(new DriverLicenseCharacter[0]);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        for (DriverLicenseCharacter c : this.chars) {
            buf.append(c.toString());
        }
        return buf.toString();
    }

    public boolean isEmpty() {
        return (chars.length == 0);
    }

    public boolean hasExtChars() {
        // Returns true as soon as one character reports isExternal, and an empty string gives
        // false.
        for (DriverLicenseCharacter c : this.chars) {
            if (c.isExternal()) {
                return true;
            }
        }
        return false;
    }

    public String toHTML() throws IOException {
        StringBuilder buf = new StringBuilder();

        for (DriverLicenseCharacter c : this.chars) {
            // Each character renders itself against extChars, which is null when the one-argument
            // constructor was used.
            buf.append(c.toHTML(this.extChars));
        }

        return buf.toString();
    }

    public String toJSON() throws IOException {
        JsonArray a = new JsonArray();
        for (DriverLicenseCharacter c : this.chars) {
            a.add(c.toJsonObject(this.extChars));
        }
        return a.toString();
    }
}
