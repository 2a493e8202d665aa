/*
 * Builds and parses ISO 7816-4 command APDUs. The case2, case3 and case4 factories fill the header
 * and then the data and/or Le. getBytes encodes them in short or extended form, and the byte-array
 * constructor parses either form back. The setters mask header bytes to 0..255, so negative Java
 * bytes from the parser end up in range.
 */
package jp.co.obnodex.libjeid;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * ISO/IEC 7816-4 のコマンド APDU. Header bytes are kept as 0..255; Le is null when absent and
 * 65536 stands for an extended Le of 00 00.
 */
class CommandAPDU {
    private int cla;
    private int ins;
    private int p1;
    private int p2;
    private byte[] data;
    private Integer le;

    CommandAPDU() {
    }

    /**
     * Parses the short or extended form of any of the four cases.
     */
    CommandAPDU(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("too short APDU");
        }
        setCLA(apdu[0]);
        setINS(apdu[1]);
        setP1(apdu[2]);
        setP2(apdu[3]);
        int rest = apdu.length - 4;
        if (rest == 0) {
            return;
        }
        int b = apdu[4] & 0xff;
        // Case 2 short: a single trailing byte is Le, with 00 meaning 256.
        if (rest == 1) {
            le = b == 0 ? 256 : b;
        } else if (b != 0 || rest == 1 + b || rest == 2 + b) {
            // short Lc
            data = Arrays.copyOfRange(apdu, 5, 5 + b);
            // After Lc bytes of data, one more byte is a short Le; no more means case 3; any other
            // count is an error. Example: 00 A4 02 0C 02 01 01 has rest 3 and b 2, so it is case 3
            // with data 01 01.
            if (rest == 2 + b) {
                int l = apdu[5 + b] & 0xff;
                le = l == 0 ? 256 : l;
            } else if (rest != 1 + b) {
                throw new IllegalArgumentException("invalid APDU length");
            }
        } else if (rest == 3) {
            // Case 2 extended: 00 then a two-byte Le, where 00 00 means 65536.
            int l = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            le = l == 0 ? 65536 : l;
        } else {
            // Extended case 3 or 4: 00, a two-byte Lc and the data, then an optional two-byte Le.
            int lc = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            data = Arrays.copyOfRange(apdu, 7, 7 + lc);
            if (rest == 5 + lc) {
                int l = ((apdu[7 + lc] & 0xff) << 8) | (apdu[8 + lc] & 0xff);
                le = l == 0 ? 65536 : l;
            } else if (rest != 3 + lc) {
                throw new IllegalArgumentException("invalid APDU length");
            }
        }
    }

    static CommandAPDU case2(int cla, int ins, int p1, int p2, int le) {
        CommandAPDU cmd = header(cla, ins, p1, p2);
        cmd.setLe(le);
        return cmd;
    }

    static CommandAPDU case3(int cla, int ins, int p1, int p2, byte[] data) {
        CommandAPDU cmd = header(cla, ins, p1, p2);
        cmd.setData(data);
        return cmd;
    }

    static CommandAPDU case4(int cla, int ins, int p1, int p2, byte[] data, int le) {
        CommandAPDU cmd = case3(cla, ins, p1, p2, data);
        cmd.setLe(le);
        return cmd;
    }

    private static CommandAPDU header(int cla, int ins, int p1, int p2) {
        CommandAPDU cmd = new CommandAPDU();
        cmd.setCLA(cla);
        cmd.setINS(ins);
        cmd.setP1(p1);
        cmd.setP2(p2);
        return cmd;
    }

    /**
     * The extended form is used when the data exceeds 255 bytes or Le exceeds 256.
     */
    byte[] getBytes() {
        // One flag governs both Lc and Le, so a single long field puts both in extended form.
        boolean extended = (data != null && data.length > 255) || (le != null && le > 256);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null) {
            if (extended) {
                // Extended Lc is 00 HH LL; write keeps only the low 8 bits, so data.length >> 8
                // and data.length each give one byte.
                out.write(0);
                out.write(data.length >> 8);
            }
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le != null) {
            if (extended) {
                // Extended Le gets a leading 00 only when there is no data, since the extended Lc
                // already supplied it. Example: case2(0, 0xB0, 0, 0, 256) encodes as 00 B0 00 00
                // 00, and Le 65536 without data as 00 00 00 after the header.
                if (data == null) {
                    out.write(0);
                }
                out.write(le >> 8);
            }
            out.write(le);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return Hex.encode(getBytes());
    }

    void setCLA(int cla) {
        this.cla = cla & 0xff;
    }

    void setINS(int ins) {
        this.ins = ins & 0xff;
    }

    void setP1(int p1) {
        this.p1 = p1 & 0xff;
    }

    void setP2(int p2) {
        this.p2 = p2 & 0xff;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    void setLe(int le) {
        this.le = le;
    }

    int getIns() {
        return ins;
    }

    int getP1() {
        return p1;
    }

    int getP2() {
        return p2;
    }

    byte[] getData() {
        return data;
    }

    Integer getLe() {
        return le;
    }
}
