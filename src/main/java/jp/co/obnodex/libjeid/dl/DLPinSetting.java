/*
 * Decodes a TLV buffer with DriverLicenseParser and keeps one flag, whether a PIN is set, taken
 * from tag 0x05. The raw bytes are kept for getEncoded.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * 暗証番号(PIN)設定を表すクラス。
 */
public class DLPinSetting {

    /** エンコードされたオブジェクト */
    private byte[] encoded;

    /** 暗証番号(PIN)が設定されているか */
    private boolean isPinSet;

    /**
     * コンストラクタ。
     * @param encoded エンコードされたオブジェクト
     */
    public DLPinSetting(byte[] encoded) throws IOException {
        this.encoded = encoded;
        // Defaults to true before decode, so a buffer without tag 0x05 reports a set PIN.
        this.isPinSet = true;
        decode();
    }

    /**
     * 暗証番号(PIN)情報の文字列表現。
     * @return 暗証番号(PIN)情報の文字列表現
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DLPinSetting:\n")
        .append("  暗証番号(PIN)設定: " + this.isPinSet + "\n");
        return sb.toString();
    }

    /**
     * エンコードされたオブジェクトを取得する。
     * @return エンコードされたオブジェクト
     */
    protected byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 暗証番号(PIN)が設定されているか。
     * @return 暗証番号(PIN)が設定されている場合は true
     */
    public boolean isPinSet() {
        return this.isPinSet;
    }

    /**
     * 暗証番号(PIN)設定をデコードする。
     * @throws IOException
     */
    private void decode() throws IOException {
        DriverLicenseParser dlp = new DriverLicenseParser(this.encoded);
        // Reads objects until the parser returns null. Tags other than 0x05 are ignored, and if
        // 0x05 appears more than once the last one wins.
        while (true) {
            DriverLicenseTagObject tlv = dlp.readObject();
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] cont = tlv.getValue();
            switch (tag) {
            case 0x05: // 暗証番号(PIN)設定
                // Only a non-empty value whose first byte has its low bit clear gives false, e.g.
                // 0x02. A value of 0x03 or an empty value gives true.
                if ((cont.length > 0) && ((cont[0] & 0x01) == 0)) {
                    this.isPinSet = false;
                } else {
                    this.isPinSet = true;
                }
                break;
            }
        }
    }
}
