/*
 * Decodes a card-type record from BER bytes. The constructor runs decode, which scans all
 * top-level objects and keeps the string of the last one tagged 1, ignoring other tags. Unlike the
 * address record, the value is kept as returned, with no trimming or blank-to-null step. type is
 * null only when no tag-1 object is present.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * カード種別情報。
 */
public class RCCardType {
    private byte[] encoded;
    private String type;

    /**
     * カード種別情報を生成する。
     * @param encoded Type-Length-Valueの符号化されたデータ
     */
    public RCCardType(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RCCardType:\n");
        buf.append("  Type: " + type + "\n");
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
     * カード種別を取得する。
     * @return カード種別
     */
    public String getType() {
        return type;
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
            case 1:
                type = object.getStringValue();
                break;
            }
        }
    }
}
