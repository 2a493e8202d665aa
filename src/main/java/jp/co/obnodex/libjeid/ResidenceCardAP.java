/*
 * Drives a residence card through the reader. startAC selects the MF if needed and runs a
 * challenge-based authentication that installs a BAC session on the reader. It then sends a VERIFY
 * built from the key and that session's KSenc. The stored BAC instance and the verified flag are
 * the state these steps share: verify needs this.bac from startSM, and readFiles reads past the
 * two MF-level files only when verified is true. Each read method selects a DF and an EF, reads a
 * fixed number of bytes and wraps them in an rc type, and verifySignature checks the card-entry
 * and photo bytes against a signature object.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;

import jp.co.obnodex.libjeid.rc.RCAddress;
import jp.co.obnodex.libjeid.rc.RCCardEntries;
import jp.co.obnodex.libjeid.rc.RCCardType;
import jp.co.obnodex.libjeid.rc.RCCommonData;
import jp.co.obnodex.libjeid.rc.RCComprehensivePermission;
import jp.co.obnodex.libjeid.rc.RCFiles;
import jp.co.obnodex.libjeid.rc.RCIndividualPermission;
import jp.co.obnodex.libjeid.rc.RCPhoto;
import jp.co.obnodex.libjeid.rc.RCSignature;
import jp.co.obnodex.libjeid.rc.RCUpdateStatus;

/**
 * 在留カードのアプリケーションを実装したクラス.
 */
public class ResidenceCardAP
{
    private static final String TAG = "LibJeid";
    private JeidReader reader;
    /**
     * Session from the last successful startSM. verify reads its KSenc, so it stays null until
     * authentication has succeeded once.
     */
    private BAC bac;
    private boolean sm;
    /**
     * Set true only after a VERIFY returns 9000, and reset to false when verify fails. readFiles
     * checks it to decide whether to read beyond the two MF files.
     */
    private boolean verified = false;

    /**
     * コンストラクタ.
     *
     * @param reader JeidReader インスタンス
     */
    public ResidenceCardAP (JeidReader reader) {
        this.reader = reader;
    }

    // DF1を選択
    private void selectDF1 () throws IOException {
        // The three helpers differ only in the DF identifier they pass, and every DF-level read
        // calls one before its selectEF.
        reader.selectDF ("D392F0004F0200000000000000000000");
    }

    // DF2を選択
    private void selectDF2 () throws IOException {
        reader.selectDF ("D392F0004F0300000000000000000000");
    }

    // DF3を選択
    private void selectDF3 () throws IOException {
        reader.selectDF ("D392F0004F0400000000000000000000");
    }

    /**
     * 券面情報に対する署名を検証する.
     *
     * @param sig 署名
     * @param rce 券面情報
     * @param rcp 顔写真
     * @return 署名検証に成功したかを返す
     */
    public boolean verifySignature (RCSignature sig, RCCardEntries rce,
                                    RCPhoto rcp) throws IOException {
        // The signature is fed the card-entry TIFF first and then the photo. Arrays.copyOf
        // truncates a longer array and zero-pads a shorter one, so exactly 7000 and then 3000
        // bytes are passed to update whatever the decoded lengths are.
        sig.initVerify ();
        sig.update (Arrays.copyOf (rce.getTiff (), 7000));
        sig.update (Arrays.copyOf (rcp.getPhoto (), 3000));
        return sig.verifySignature ();
    }

    /**
     * Secure Messagingを開始し, 鍵の照合をおこなう
     *
     * @param key 鍵
     */
    public void startAC (RCKey key) throws InvalidACKeyException, IOException {
        // The MF is selected only when the reader reports it is not already selected. Both calls
        // below throw before verified can become true if authentication or VERIFY fails.
        if (!reader.getSelectedMF ()) {
            reader.selectMF ("3F00");
        }
        startSM (key);
        verify (key);
    }

    /**
     * 鍵を使用して相互認証をおこない,
     * Secure Messagingを開始する.
     *
     * @param key 鍵
     */
    private void startSM (RCKey key)
        throws InvalidBACKeyException, IOException {

        // Up to three attempts are made, each with a fresh 8-byte challenge. Only an APDUException
        // whose status word is 0x6985 loops again, any other failure leaves at once, and a third
        // 0x6985 ends in the IOException after the loop.
        for (int i = 0; i < 3; i++) {
            try {
                byte[] rndIC = reader.getChallenge (8);  // Step 1
                BAC bac = new BAC (key, rndIC);          // Step 2
                bac.enableAdjust (false);

                // Step 3
                byte[] cmd = bac.getExternalAuthenticateData (); // get CMD_ICC
                byte[] eicc = reader.externalAuthenticate (cmd, 0);

                // Step 4-5
                bac.setResponseData (eicc);
                // The reader and this.bac are updated only after setResponseData returns, so an
                // attempt that throws earlier leaves any previous session in place.
                reader.setBAC (bac);

                // store BAC instance
                this.bac = bac;

                // Step 6
                return;
            } catch (InvalidBACKeyException e) {
                // Mutual authentication has failed
                throw e;
            } catch (APDUException e) {
                // retry only when SW is 6985
                int sw = e.getResponseAPDU ().getSw ();
                if (sw != 0x6985) {
                    throw new IOException (e);
                }
            } catch (Exception e) {
                // Anything else, including runtime exceptions from the steps above, is wrapped as
                // IOException without a retry.
                throw new IOException (e);
            }
        }
        throw new IOException ("start BAC faild 3 times.");
    }

    /**
     * Both startBAC overloads only run startSM and send no VERIFY, so verified is left as it was.
     */
    public void startBAC (RCKey key)
        throws InvalidBACKeyException, IOException {
        startSM (key);
    }

    public void startBAC (RCKey key, boolean adjust, boolean sm)
        throws InvalidBACKeyException, IOException {
        startSM (key);
    }

    // VERIFY
    private void verify (RCKey key) throws IOException {
        try {
            // The command data is this three-byte 0x86 object followed by the authentication code
            // computed from the key and the session's KSenc.
            byte[] d86 = ByteBuffer
                .allocate (3)
                .put ((byte) 0x86)
                .put ((byte) 0x11)
                .put ((byte) 0x01)
                .array ();

            // bac is null if startSM never succeeded, and the resulting NullPointerException is
            // caught below and reported as IOException.
            byte[] d8e = key.getAuthenticationCode (bac.getKSenc ());

            CommandAPDU cmd = CommandAPDU.case3 (8, 0x20, 0x00, 0x86,
                                                 ByteBuffer
                                                 .allocate (d86.length + d8e.length)
                                                 .put (d86)
                                                 .put (d8e)
                                                 .array ());
            reader.debug ("# VERIFY SM");
            reader.debug ("> " + cmd.toString ());
            ResponseAPDU res = reader.trans (cmd);
            reader.debug ("< " + res.toString ());
            // A non-9000 reply is thrown here and then caught by the block below, which clears
            // verified and wraps it once more.
            if (!res.isSuccess ()) {
                throw new IOException ("VERIFY SM failed: " + res);
            }
        } catch (Exception e) {
            verified = false;
            throw new IOException (e);
        }
        // This line is reached only when no exception occurred, so verified is true only after a
        // successful VERIFY.
        verified = true;
    }

    /**
     * 鍵を照合する
     *
     * @param key 鍵
     */
    public void verifySM (RCKey key) throws IOException {
        // Public entry to VERIFY alone, which relies on an earlier startBAC or startAC to have set
        // this.bac.
        verify (key);
    }

    // SFI 読み出し用
    protected byte[] readBinaryEx (byte sfi) throws IOException {
        // Setting the top bit of P1 puts the SFI in its low bits, e.g. sfi 0x05 gives p1 0x85, and
        // P2 0 reads from offset zero.
        byte p1 = (byte) (sfi | 0x80);
        byte p2 = 0;
        CommandAPDU cmd = CommandAPDU.case2 (0, 0xB0, p1, p2, 65536);
        reader.debug ("# READ BINARY EX");
        reader.debug ("> " + cmd.toString ());
        ResponseAPDU res = reader.trans (cmd);
        reader.debug ("< " + res.toString ());
        if (!res.isSuccess ()) {
            throw new IOException ("READ BINARY EX failed: " + res);
        }
        // The returned array is the response body without SW1 and SW2.
        return res.getData ();
    }

    /*
     * 以下はファイル取得用コマンド
     */

    /**
     * 全てのファイルを読み取り属性値をセットして返す
     *
     * @return 読み取ったファイル
     */
    public RCFiles readFiles () throws IOException {
        RCFiles files = new RCFiles ();
        byte[] buf = null;

        // The two MF files below are read whether or not VERIFY has succeeded.
        if (!reader.getSelectedMF ()) {
            reader.selectMF ("3F00");
        }

        // MF - 共通データ
        reader.selectEF ("000B");
        buf = reader.readBinary (6);
        // Each file is stored under the key reader.getPath() returns right after its selectEF, so
        // the select must come before the put.
        files.put (reader.getPath (), buf);

        // MF - カード種別
        reader.selectEF ("000A");
        buf = reader.readBinary (3);
        files.put (reader.getPath (), buf);

        // Without a successful VERIFY the result holds only the common data and card type, still
        // stamped with a date and digested.
        if (!verified) {
            files.setReadDate (new Date ());
            files.updateSha256Digest ();
            return files;
        }

        // buf still holds the card-type bytes here, so this must run before the next read reuses
        // buf.
        RCCardType rct = new RCCardType (buf);

        // DF1 - 券面情報
        selectDF1 ();
        reader.selectEF ("0005");
        // The DF1 files use readBinaryRCSM, while the DF2 and DF3 files use plain readBinary.
        buf = reader.readBinaryRCSM (7004);
        files.put (reader.getPath (), buf);

        // DF1 - 顔写真
        reader.selectEF ("0006");
        buf = reader.readBinaryRCSM (3004);
        files.put (reader.getPath (), buf);

        // DF2 - 住居地
        selectDF2 ();
        reader.selectEF ("0001");
        buf = reader.readBinary (342);
        files.put (reader.getPath (), buf);

        // The permission and update-status files are read only when the card type string equals
        // "1". For any other type, including null, they are absent from the result.
        if ("1".equals (rct.getType ())) {
            // DF2 - 包括許可
            reader.selectEF ("0002");
            buf = reader.readBinary (122);
            files.put (reader.getPath (), buf);

            // DF2 - 個別許可
            reader.selectEF ("0003");
            buf = reader.readBinary (122);
            files.put (reader.getPath (), buf);

            // DF2 - 更新状態
            reader.selectEF ("0004");
            buf = reader.readBinary (3);
            files.put (reader.getPath (), buf);
        }

        // DF3 - 電子署名
        selectDF3 ();
        reader.selectEF ("0002");
        buf = reader.readBinary (1464);
        files.put (reader.getPath (), buf);

        // The date and digest are set last, after every put.
        files.setReadDate (new Date ());
        files.updateSha256Digest ();
        return files;
    }

    /**
     * MF - 共通データ.
     */
    public RCCommonData readCommonData () throws IOException {
        // Does the same MF read as the start of readFiles but returns one parsed object, and does
        // not check verified.
        if (!reader.getSelectedMF ()) {
            reader.selectMF ("3F00");
        }
        reader.selectEF ("000B");
        byte[] buf = reader.readBinary (6);
        return new RCCommonData (buf);
    }

    /**
     * MF - カード種別.
     */
    public RCCardType readCardType () throws IOException {
        if (!reader.getSelectedMF ()) {
            reader.selectMF ("3F00");
        }
        reader.selectEF ("000A");
        byte[] buf = reader.readBinary (3);
        return new RCCardType (buf);
    }

    /**
     * DF1 - 券面情報.
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCCardEntries readCardEntries () throws IOException {
        // Each DF-level reader selects its own DF first, so these methods can be called in any
        // order. None of them checks verified itself.
        selectDF1 ();
        reader.selectEF ("0005");
        byte[] buf = reader.readBinaryRCSM (7004);
        return new RCCardEntries (buf);
    }

    /**
     * DF1 - 顔写真
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCPhoto readPhoto () throws IOException {
        selectDF1 ();
        reader.selectEF ("0006");
        byte[] buf = reader.readBinaryRCSM (3004);
        return new RCPhoto (buf);
    }

    /**
     * DF2 - 住居地
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCAddress readAddress () throws IOException {
        selectDF2 ();
        reader.selectEF ("0001");
        byte[] buf = reader.readBinary (342);
        return new RCAddress (buf);
    }

    /**
     * DF2 - 包括許可
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCComprehensivePermission readComprehensivePermission ()
        throws IOException {
        selectDF2 ();
        reader.selectEF ("0002");
        byte[] buf = reader.readBinary (122);
        return new RCComprehensivePermission (buf);
    }

    /**
     * DF2 - 個別許可
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCIndividualPermission readIndividualPermission () throws IOException {
        selectDF2 ();
        reader.selectEF ("0003");
        byte[] buf = reader.readBinary (122);
        return new RCIndividualPermission (buf);
    }

    /**
     * DF2 - 更新状態
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCUpdateStatus readUpdateStatus () throws IOException {
        selectDF2 ();
        reader.selectEF ("0004");
        byte[] buf = reader.readBinary (3);
        return new RCUpdateStatus (buf);
    }

    /**
     * DF3 - 電子署名
     *
     * <p>
     * 事前に startAC による認証が必要です。
     * </p>
     *
     */
    public RCSignature readSignature () throws IOException {
        selectDF3 ();
        reader.selectEF ("0002");
        byte[] buf = reader.readBinary (1464);
        return new RCSignature (buf);
    }
}
