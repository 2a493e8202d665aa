/*
 * Decodes a common-data record from BER bytes into a version string. The constructor runs decode,
 * which reads every top-level object and keeps the string of the last one tagged 0, skipping all
 * others. The value is stored untrimmed, and version stays null when no tag-0 object appears.
 * getEncoded returns the array that was passed to the constructor.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 共通データ。
 */
public class RCCommonData {
    private byte[] encoded;
    private String version;

    /**
     * 共通データを生成する。
     * @param encoded Type-Length-Valueの符号化されたデータ
     */
    public RCCommonData(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RCCommonData:\n");
        buf.append("  Version: " + version + "\n");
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
     * バージョンを取得する。
     * @return バージョン
     */
    public String getVersion() {
        return version;
    }

    /**
     * Type-Length-Valueを復号する。
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        while (true) {
            BERObject object = parser.readObject();
            if (object == null) {
                break;
            }
            switch (object.getTag()) {
            case 0:
                version = object.getStringValue();
                break;
            }
        }
    }
}
