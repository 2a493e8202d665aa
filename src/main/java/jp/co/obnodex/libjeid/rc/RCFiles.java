package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.CardFiles;

/**
 * 在留カードから読み出したファイル群.
 */
public class RCFiles extends CardFiles {

    /**
     * @return 券面情報, or null when the file was not read
     */
    public RCCardEntries getCardEntries() throws IOException {
        byte[] buf = get("D392F0004F0200000000000000000000/0005");
        return buf == null ? null : new RCCardEntries(buf);
    }

    /**
     * @return 顔写真, or null when the file was not read
     */
    public RCPhoto getPhoto() throws IOException {
        byte[] buf = get("D392F0004F0200000000000000000000/0006");
        return buf == null ? null : new RCPhoto(buf);
    }

    /**
     * @return 電子署名, or null when the file was not read
     */
    public RCSignature getSignature() throws IOException {
        byte[] buf = get("D392F0004F0400000000000000000000/0002");
        return buf == null ? null : new RCSignature(buf);
    }
}
