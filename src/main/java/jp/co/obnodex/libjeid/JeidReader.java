/*
 * Drives one ISO-DEP connection to a card. It finds which application the card holds, selects the
 * master file, applications and elementary files, and sends read, challenge and authentication
 * commands. Every command passes through trans, which applies secure messaging only when a BAC
 * session is set and setSM(true) was called, and which turns any status other than 9000 into an
 * APDUException. The selection fields record what was last selected, so getPath can name the file
 * being read in the form CardFiles keys use. setBAC alone does not turn secure messaging on.
 */
package jp.co.obnodex.libjeid;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;

/**
 * IsoDep でカードと通信し, ファイルの選択と読み出し, 認証のコマンドを送る.
 */
public class JeidReader {
    private static final String TAG = "LibJeid";
    private static final String RC_AID = "D392F0004F0200000000000000000000";
    private static final String EP_AID = "A0000002471001";
    private static final String DL_AID = "A00000023101";

    private IsoDep isoDep;
    private BAC bac;
    private boolean sm;
    private boolean selectedMF;
    private String selectedDF;
    private String selectedEF;

    /**
     * Connects to the card at once; a failure is an IOException.
     */
    public JeidReader(Tag tag) throws IOException {
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            throw new IOException("IsoDep is not supported by this tag");
        }
        isoDep.connect();
    }

    /**
     * Tells the card by the application it can select.
     */
    public CardType detectCardType() throws IOException {
        // Applications are tried in a fixed order, residence card first, and the first that
        // selects wins; any IOException other than a refused selection stops detection.
        CardType type = CardType.UNKNOWN;
        if (trySelect(RC_AID)) {
            type = CardType.RC;
        } else if (trySelect(EP_AID)) {
            type = CardType.EP;
        } else if (trySelect(DL_AID)) {
            type = CardType.DL;
        }
        // The probing selections leave a DF recorded, so the selection state is cleared.
        selectedMF = false;
        selectedDF = null;
        return type;
    }

    /**
     * Only a failure status counts as absent; transport errors propagate.
     */
    private boolean trySelect(String aid) throws IOException {
        try {
            selectDF(aid);
            return true;
        } catch (APDUException e) {
            return false;
        }
    }

    public ResidenceCardAP selectResidenceCardAP() throws IOException {
        // The residence card application is reached by selecting the master file 3F00, not by AID.
        selectMF("3F00");
        return new ResidenceCardAP(this);
    }

    public PassportAP selectPassportAP() throws IOException {
        selectDF(EP_AID);
        return new PassportAP(this);
    }

    public void selectMF(String fid) throws IOException {
        debug("# SELECT MF " + fid);
        // P1 00 selects by file identifier; P2 0C asks the card to return no file control
        // information.
        trans(CommandAPDU.case3(0, 0xA4, 0x00, 0x0C, decode(fid)));
        selectedMF = true;
        selectedDF = null;
        selectedEF = null;
    }

    public void selectDF(String aid) throws IOException {
        debug("# SELECT DF " + aid);
        // P1 04 selects by AID, and the recorded DF becomes the prefix getPath uses.
        trans(CommandAPDU.case3(0, 0xA4, 0x04, 0x0C, decode(aid)));
        selectedMF = false;
        selectedDF = aid;
        selectedEF = null;
    }

    public void selectEF(String fid) throws IOException {
        debug("# SELECT EF " + fid);
        // P1 02 selects an EF under the current DF; selectedDF is kept, so the path becomes
        // AID/FID.
        trans(CommandAPDU.case3(0, 0xA4, 0x02, 0x0C, decode(fid)));
        selectedEF = fid;
    }

    public boolean getSelectedMF() {
        return selectedMF;
    }

    /**
     * "DFAID/EF" while a DF is selected, else the EF alone.
     */
    public String getPath() {
        return selectedDF == null ? selectedEF : selectedDF + "/" + selectedEF;
    }

    public byte[] readBinary(int le) throws IOException {
        debug("# READ BINARY " + le);
        // P1 and P2 are 0, so reading always starts at offset 0 of the selected EF.
        return trans(CommandAPDU.case2(0, 0xB0, 0, 0, le)).getData();
    }

    /**
     * READ BINARY of the residence card's secure reading: the answer is decrypted with the BAC
     * session's KSenc.
     */
    public byte[] readBinaryRCSM(int le) throws IOException {
        debug("# READ BINARY RC SM " + le);
        if (bac == null) {
            throw new IOException("no BAC session");
        }
        // The command goes out as an RCCommandAPDU through trans, and its answer is decrypted with
        // KSenc; only the bac field is checked here, not sm.
        ResponseAPDU res = trans(new RCCommandAPDU(CommandAPDU.case2(0, 0xB0, 0, 0, le)));
        return new RCResponseAPDU(res, bac.getKSenc()).getDecryptedData();
    }

    public byte[] getChallenge(int le) throws IOException {
        debug("# GET CHALLENGE");
        return trans(CommandAPDU.case2(0, 0x84, 0, 0, le)).getData();
    }

    /**
     * A refused authentication (6300) is an InvalidBACKeyException.
     */
    public byte[] externalAuthenticate(byte[] data, int le) throws IOException {
        debug("# EXTERNAL AUTHENTICATE");
        try {
            return trans(CommandAPDU.case4(0, 0x82, 0, 0, data, le)).getData();
        } catch (APDUException e) {
            if (e.getSw() == 0x6300) {
                throw new InvalidBACKeyException("mutual authentication refused: " + e.getMessage());
            }
            throw e;
        }
    }

    public byte[] internalAuthenticate(byte[] challenge) throws IOException {
        debug("# INTERNAL AUTHENTICATE");
        // Le 0 is written as a single 00 byte, which the short form reads as 256.
        return trans(CommandAPDU.case4(0, 0x88, 0, 0, challenge, 0)).getData();
    }

    /**
     * null ends the session and turns secure messaging off.
     */
    public void setBAC(BAC bac) {
        this.bac = bac;
        // A non-null session does not enable secure messaging; setSM(true) is still needed.
        if (bac == null) {
            sm = false;
        }
    }

    public void setSM(boolean sm) {
        this.sm = sm;
    }

    /**
     * Sends a command, wrapped in secure messaging while it is on. A status other than 9000 is
     * an APDUException.
     */
    ResponseAPDU trans(CommandAPDU cmd) throws IOException {
        ResponseAPDU res;
        // Both conditions are needed: with sm on but no session, the command is sent in plain
        // form.
        if (sm && bac != null) {
            // IllegalStateException and IllegalArgumentException, the kinds BAC's cipher and
            // padding helpers throw, become IOException, so callers handle one type.
            try {
                // The command and its response each take the next SSC value, command first, so one
                // exchange advances the counter by two.
                CommandAPDU protectedCmd = new ProtectedCommandAPDU(cmd, bac.getKSenc(),
                                                                    bac.getKSmac(), bac.incrementSSC());
                ResponseAPDU raw = transceive(protectedCmd);
                res = new ProtectedResponseAPDU(raw, bac.getKSenc(), bac.getKSmac(),
                                                bac.incrementSSC()).getUnprotectedResponseAPDU();
            } catch (IllegalStateException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        } else {
            res = transceive(cmd);
        }
        // The status is checked after unwrapping, so a protected error status also becomes an
        // APDUException.
        if (!res.isSuccess()) {
            throw new APDUException(res);
        }
        return res;
    }

    private ResponseAPDU transceive(CommandAPDU cmd) throws IOException {
        debug("> " + cmd);
        ResponseAPDU res = new ResponseAPDU(isoDep.transceive(cmd.getBytes()));
        debug("< " + res);
        return res;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    private static byte[] decode(String hex) {
        // Two hex digits make one byte, so 3F00 gives 3F 00; a trailing odd digit is ignored.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
