package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 個別代理権。
 */
public class RCIndividualPermission {
    private byte[] encoded;
    private String permission;

    /**
     * 個別代理権を生成する。
     * @param encoded Type-Length-Valueの符号化されたデータ
     */
    public RCIndividualPermission(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RCIndividualPermission:\n");
        buf.append("  Permission: " + permission + "\n");
        return buf.toString();
    }

    /**
     * Type-Length-Value符号化されたデータを取得する。
     * @return Type-Length-Value符号化されたデータ
     */
    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * 個別代理権を取得する。
     * @return 個別代理権
     */
    public String getPermission() {
        return permission;
    }

    /**
     * Type-Length-Valueを復号する。
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        // Only the first object is read, whatever its tag; anything after it is ignored. If there
        // is none, permission stays null.
        BERObject object = parser.readObject();
        if (object == null) {
            return;
        }
        permission = object.getStringValue().trim();
        // A value that is blank after trimming is stored as null.
        if (permission.length() == 0) {
            permission = null;
        }
    }
}
