/*
 * Wraps a plain command in secure messaging, all in the constructor. The header gets CLA 0C and is
 * padded; command data, if any, becomes a DO'87' of 3DES ciphertext under ksenc, and Le, if any,
 * becomes a DO'97'. A MAC under ksmac over the 8-byte ssc, the padded header and both objects goes
 * into a DO'8E', and the new data field is DO'87' + DO'97' + DO'8E'.
 */
package jp.co.obnodex.libjeid;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;

class ProtectedCommandAPDU extends CommandAPDU {
    private byte[] ksenc;
    private byte[] ksmac;
    /**
     * Used only as the 8 big-endian bytes in front of the MAC input; this class never changes it,
     * so the caller supplies the value for this command.
     */
    private long ssc;

    public ProtectedCommandAPDU(CommandAPDU cmd, byte[] ksenc,
            byte[] ksmac, long ssc) {
        this.ksenc = ksenc;
        this.ksmac = ksmac;
        this.ssc = ssc;
        buildProtectedCommand(cmd);
    }

    private void buildProtectedCommand(CommandAPDU cmd) {
        if (ksmac == null)
            throw new IllegalStateException("KSmac is mandatory");
        /* cmdHeaderはパディング済みのSM CommandAPDUのヘッダ部 */
        byte[] cmdHeader = BAC.pad(ByteBuffer.allocate(4)
                   .put((byte) 0x0c)
                   .put((byte) cmd.getIns())
                   .put((byte) cmd.getP1())
                   .put((byte) cmd.getP2())
                   .array());
        // Empty arrays stand for an absent DO'87' or DO'97', so the concatenations below need no
        // null checks.
        byte[] securedCmdData = new byte[0];
        byte[] securedCmdLe = new byte[0];
        if (cmd.getData() != null) {
            // ksenc is needed only when there is data to encrypt; a command with only Le can be
            // built with ksmac alone.
            if (ksenc == null)
                throw new IllegalStateException(
                    "KSenc is mandatory, when derive DO'87'");

            securedCmdData = buildDO87(cmd);
        }
        if (cmd.getLe() != null) {
            securedCmdLe = buildDO97(cmd);
        }
        byte[] macInput = ByteBuffer.allocate(cmdHeader.length + securedCmdData.length + securedCmdLe.length)
            .put(cmdHeader)
            .put(securedCmdData)
            .put(securedCmdLe)
            .array();
        // The 8-byte ssc goes in front and the whole input is padded again before BAC.mac, even
        // though the header inside was already padded on its own.
        byte[] securedCmdMac = buildDO8E(BAC.mac(BAC.pad(
                        ByteBuffer.allocate(macInput.length + 8)
                        .putLong(ssc)
                        .put(macInput)
                        .array()), ksmac));
        // The values come from the padded header, so of the four only CLA differs from the plain
        // command.
        setCLA(cmdHeader[0]);
        setINS(cmdHeader[1]);
        setP1(cmdHeader[2]);
        setP2(cmdHeader[3]);
        setData(ByteBuffer.allocate(securedCmdData.length + securedCmdLe.length + securedCmdMac.length)
                .put(securedCmdData)
                .put(securedCmdLe)
                .put(securedCmdMac)
                .array());
        // The same test as isExtended in buildDO97. Extended Le 65536 is used when the plain data
        // exceeds 255 bytes or Le exceeds 256; otherwise a short Le of 0 is used.
        if ((cmd.getData() != null && cmd.getData().length > 255) ||
                (cmd.getLe() != null && cmd.getLe() > 256)) {
            setLe(65536);
        } else {
            setLe(0);
        }
    }

    private byte[] buildDO87(CommandAPDU cmd) {
        byte[] padded = BAC.pad(cmd.getData());
        byte[] encrypted = BAC.tripleDES(padded, ksenc, Cipher.ENCRYPT_MODE);
        byte[] value = ByteBuffer.allocate(encrypted.length + 1)
            .put((byte) 0x01)
            .put(encrypted)
            .array();

        // DO'87' tag + length + padding indicator (01) + encrypted data
        byte[] lengthAsn1 = intToAsn1Length(value.length);
        // Example: a 17-byte value gives 87 11 01 and the ciphertext; a 200-byte value gives 87 81
        // C8 01 and the ciphertext.
        return ByteBuffer.allocate(1 + lengthAsn1.length + value.length)
               .put((byte) 0x87)
               .put(lengthAsn1)
               .put(value)
               .array();
    }

    private byte[] buildDO8E(byte[] mac) {
        return ByteBuffer.allocate(2 + mac.length)
                   .put((byte) 0x8E)
                   .put((byte) mac.length)
                   .put(mac)
                   .array();
    }


    private byte[] buildDO97(CommandAPDU cmd) {
        if (cmd.getLe() == null) {
            return new byte[0];
        }

        // Example: no data and Le 256 is short, giving 97 01 00 since 256 % 256 is 0; no data and
        // Le 300 is extended, giving 97 03 00 01 2C; with data and Le 300 the value drops the
        // leading zero to 01 2C. Le above 65536 is rejected.
        boolean isExtended = (cmd.getData() != null && cmd.getData().length > 255) ||
                             (cmd.getLe() != null && cmd.getLe() > 256);

        byte[] value;
        if (!isExtended) {
            value = new byte[] { (byte) (cmd.getLe() % 256) };
        } else if (cmd.getLe() <= 65536) {
            if (cmd.getData() == null) {
                // Send length of Le in 3-byte form
                value = new byte[] {
                    0,
                    (byte) (cmd.getLe() / 256),
                    (byte) (cmd.getLe() % 256)
                };
            } else {
                value = new byte[] {
                    (byte) (cmd.getLe() / 256),
                    (byte) (cmd.getLe() % 256)
                };
            }
        } else {
            throw new IllegalArgumentException("Invalid le: " + cmd.getLe());
        }

        return ByteBuffer.allocate(2 + value.length)
                         .put((byte) 0x97)
                         .put((byte) value.length)
                         .put(value)
                         .array();
    }

    /**
     * BER length form: up to 127 in one byte, up to 255 as 81 plus one byte, up to 65535 as 82
     * plus two bytes; for example 300 becomes 82 01 2C.
     */
    private byte[] intToAsn1Length(int length) {
        if (length <= 0x7f) {
            return ByteBuffer.allocate(1)
                .put((byte) length)
                .array();
        } else if (length <= 0xff) {
            return ByteBuffer.allocate(2)
                .put((byte) 0x81)
                .put((byte) length)
                .array();
        } else if (length <= 0xffff) {
            return ByteBuffer.allocate(3)
                .put((byte) 0x82)
                .put((byte) (length / 256))
                .put((byte) (length % 256))
                .array();
        } else {
            throw new IllegalArgumentException("The value must be smaller than FFFF");
        }
    }
}
