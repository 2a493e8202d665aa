/*
 * Decodes a residence record from a BER-encoded byte array into a date, a code and an address
 * string. The constructor stores the bytes and runs decode at once, so the getters only return
 * fields already filled. A field whose tag is absent, or whose text is blank after trimming, stays
 * null. getEncoded hands back the same array that was passed in.
 */
package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * 住居地情報。
 */
public class RCAddress {
    private byte[] encoded;
    private String date;
    private String code;
    private String address;

    /**
     * 住居地情報を生成する。
     * @param encoded Type-Length-Valueの符号化されたデータ
     */
    public RCAddress(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RCAddress:\n");
        buf.append("  Date: " + date + "\n");
        buf.append("  Code: " + code + "\n");
        buf.append("  Address: " + address + "\n");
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
     * 日付を取得する。
     * @return 日付
     */
    public String getDate() {
        return date;
    }

    /**
     * コードを取得する。
     * @return コード
     */
    public String getCode() {
        return code;
    }

    /**
     * 住所を取得する。
     * @return 住所
     */
    public String getAddress() {
        return address;
    }

    /**
     * Type-Length-Valueを復号する。
     * @throws IOException 復号に失敗した場合
     */
    private void decode() throws IOException {
        BERParser parser = new BERParser(encoded);
        // Walks every top-level object until readObject returns null. Tags other than 18, 19 and
        // 20 are skipped, and a repeated tag overwrites the earlier value.
        while (true) {
            BERObject object = parser.readObject();
            if (object == null) {
                break;
            }
            switch (object.getTag()) {
            case 18:
                // Trimming comes first, so a value made only of spaces, such as "   ", ends as
                // null rather than as an empty string.
                date = object.getStringValue().trim();
                if (date.length() == 0) {
                    date = null;
                }
                break;
            case 19:
                code = object.getStringValue().trim();
                if (code.length() == 0) {
                    code = null;
                }
                break;
            case 20:
                address = object.getStringValue().trim();
                if (address.length() == 0) {
                    address = null;
                }
                break;
            }
        }
    }
}
