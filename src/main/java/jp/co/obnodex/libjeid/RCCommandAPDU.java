/*
 * Turns a command into a variant with CLA 08 whose data is a DO'96' carrying the two-byte Le, sent
 * with Le 65536.
 */
package jp.co.obnodex.libjeid;

import java.nio.ByteBuffer;

class RCCommandAPDU extends  CommandAPDU {

    public RCCommandAPDU(CommandAPDU cmd) {
        super(cmd.getBytes());
        build(cmd);
    }

    private void build(CommandAPDU cmd) {
        setCLA(0x08);
        int le = cmd.getLe();
        // Example: Le 0 gives data 96 02 01 00; Le 300 gives 96 02 01 2C.
        if (cmd.getLe() == 0) {
            // Le=0 means 256 bytes
            le = 256;
        }
        setData(ByteBuffer.allocate(4)
                     .put((byte) 0x96)
                     .put((byte) 0x02)
                     .put((byte) (le / 256))
                     .put((byte) (le % 256))
                     .array());

        setLe(65536);
    }
}
