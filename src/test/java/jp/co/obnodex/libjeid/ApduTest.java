/*
 * Checks how CommandAPDU builds, parses and prints command APDUs in their short and extended
 * forms, how RCCommandAPDU wraps a read, and how ASN1PartialParser measures a TLV header. Each
 * test builds a command, turns it into bytes with getBytes, and compares the uppercase hex from
 * Hex.encode (no separator) with the expected string.
 */
package jp.co.obnodex.libjeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Hex;

import org.junit.Test;

public class ApduTest {

    /**
     * Turns hex, with or without spaces, into bytes at two digits per byte. The length is halved
     * with integer division, so an odd trailing digit is dropped. Other test classes import this
     * helper.
     */
    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String bytes(CommandAPDU cmd) {
        return Hex.encode(cmd.getBytes(), "");
    }

    @Test
    public void shortAndExtendedEncodings() {
        // An Le of up to 256 fits in one byte of the short form, and 256 itself is written as 00.
        assertEquals("0084000008", bytes(CommandAPDU.case2(0, 0x84, 0, 0, 8)));
        assertEquals("00B0000000", bytes(CommandAPDU.case2(0, 0xB0, 0, 0, 256)));
        // An Le of 7004 is over 256, so the extended form is used: a 00 marker, then 1B5C, the
        // value in two bytes. An Le of 65536 is written as 0000 in the same way.
        assertEquals("00B00000001B5C", bytes(CommandAPDU.case2(0, 0xB0, 0, 0, 7004)));
        assertEquals("00B00000000000", bytes(CommandAPDU.case2(0, 0xB0, 0, 0, 65536)));
        // case2 is given signed bytes: p1 = sfi | 0x80
        assertEquals("00B0810000", bytes(CommandAPDU.case2(0, 0xB0, (byte) 0x81, 0, 256)));
        assertEquals("00A4020C02011E", bytes(CommandAPDU.case3(0, 0xA4, 2, 0x0C, hex("011E"))));
        byte[] big = new byte[300];
        // A 300-byte body is too long for a single Lc byte, so Lc becomes 00 012C, which gives a
        // 7-byte header in front of the data.
        assertEquals("00DA000000012C", bytes(CommandAPDU.case3(0, 0xDA, 0, 0, big)).substring(0, 14));
        assertEquals(7 + 300, CommandAPDU.case3(0, 0xDA, 0, 0, big).getBytes().length);
    }

    @Test
    public void parsesWhatItEncodes() {
        // The list covers cases 1, 2, 3 and 4 in short and extended forms. Parsing each one and
        // encoding it again must give back the same bytes.
        String[] apdus = {"00A40000", "0084000008", "00A4020C02011E", "0082000002AABB00",
                          "00B00000001B5C", "00DA000003010203", "00DA000003010203FF"};
        for (String a : apdus) {
            CommandAPDU cmd = new CommandAPDU(hex(a));
            assertEquals(a, bytes(cmd));
        }
        CommandAPDU cmd = new CommandAPDU(hex("00B0000000"));
        // An Le byte of 00 reads back as 256, and a command without Le reports null.
        assertEquals(Integer.valueOf(256), cmd.getLe());
        assertNull(new CommandAPDU(hex("00A4020C02011E")).getLe());
        // Changing the class byte changes only the first byte of the encoding.
        cmd.setCLA((byte) 0x8C);
        assertEquals("8CB0000000", bytes(cmd));
    }

    @Test
    public void residenceCardSecureReadCarriesLeInDO96() {
        // The wanted length 7004 moves into a 96 object with two value bytes, inside an extended
        // command with Lc 4 and an extended Le of 0000. A wanted length of 0 is sent as 0100,
        // which is 256.
        RCCommandAPDU cmd = new RCCommandAPDU(CommandAPDU.case2(0, 0xB0, 0, 0, 7004));
        assertEquals("08B00000000004" + "96021B5C" + "0000", bytes(cmd));
        assertEquals("08B00000000004" + "96020100" + "0000",
                     bytes(new RCCommandAPDU(CommandAPDU.case2(0, 0xB0, 0, 0, 0))));
    }

    private static void assertTLV(String tlv, int pos, int size) throws IOException {
        ASN1PartialParser p = new ASN1PartialParser(hex(tlv));
        assertEquals(tlv, pos, p.getPos());
        assertEquals(tlv, size, p.getSize());
    }

    @Test
    public void partialParserLengths() throws IOException {
        // Pos is the header length and size is the whole TLV. 87 05 gives 2 and 7. 81 C8 adds one
        // length byte, giving 3 and 3 + 200. 82 012C adds two, giving 4 and 4 + 300. The two-byte
        // tag 5F1F with length 3 gives 3 and 6.
        assertTLV("8705", 2, 7);
        assertTLV("8781C8", 3, 203);
        assertTLV("8782012C", 4, 304);
        assertTLV("5F1F03", 3, 6);
    }

    @Test(expected = IOException.class)
    public void partialParserRejectsTruncatedLength() throws IOException {
        // The header says two length bytes follow, but none do, so the constructor throws
        // IOException.
        new ASN1PartialParser(hex("8782"));
    }
}
