package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 更新状態。
 */
public class RCUpdateStatus {
    private byte[] encoded;
    private String status;

    /**
     * 更新状態を生成する。
     * @param encoded Type-Length-Valueの符号化されたデータ
     */
    public RCUpdateStatus(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RCUpdateStatus:\n");
        buf.append("  Status: " + status + "\n");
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
     * 更新状態を取得する。
     * @return 更新状態
     */
    public String getStatus() {
        return status;
    }

    /**
     * Type-Length-Valueを復号する。
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        // Only the first object is read, whatever its tag; anything after it is ignored. If there
        // is none, status stays null.
        BERObject object = parser.readObject();
        if (object == null) {
            return;
        }
        status = object.getStringValue().trim();
        // A value that is blank after trimming is stored as null.
        if (status.length() == 0) {
            status = null;
        }
    }
}
