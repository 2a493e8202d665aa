/*
 * Splits one amendment record into a date, a value string and a PSC ID, and keeps the raw bytes.
 * The layout is fixed: byte 0 is skipped, bytes 1 to 14 form the date, the last 10 bytes form the
 * PSC ID, and whatever lies between is the value. The value is the only part decoded with the
 * external-character table.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.Arrays;

/**
 * 記載事項追記の一要素.
 */
public class DriverLicenseChangedEntry {
    /* エンコードされたデータ */
    private byte[] encoded;
    /* 年月日 */
    private DLDate date;
    /* 値（文字列） */
    private DLString value;
    /* PSC ID */
    private String psc;

    /**
     * 記載事項追記の一要素を構築する.
     * @param encoded エンコードされたデータ
     * @param extChars 外字
     * @throws IOException データのブロック長が想定外の場合
     */
    public DriverLicenseChangedEntry(byte[] encoded,
                                     DriverLicenseExternalCharactors extChars)
        throws IOException {
        this.encoded = encoded;
        // 25 is the smallest length with room for byte 0, the 14 date bytes and the 10 PSC bytes,
        // which leaves an empty value; for a 40-byte record the value is bytes 15 to 29.
        if (encoded.length < 25) {
            throw new IOException(
                "insufficient encoded length: " + encoded.length);
        }
        final byte[] date = Arrays.copyOfRange(encoded, 1, 15);
        final byte[] value = Arrays.copyOfRange(encoded, 15, encoded.length - 10);
        final byte[] psc =
            Arrays.copyOfRange(encoded, encoded.length - 10, encoded.length);
        this.date = new DLDate(date);
        this.value = new DLString(value, extChars);
        this.psc = (new DLString(psc)).toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(date.toString());
        sb.append("/");
        // When the value is empty the output is date/psc, with no empty middle field.
        if (!value.isEmpty()) {
            sb.append(value);
            sb.append("/");
        }
        sb.append(psc);
        return sb.toString();
    }

    /**
     * エンコードされたデータを取得する.
     * @return エンコードされたデータ
     */
    protected byte[] getEncoded() {
        return encoded;
    }

    /**
     * encoded から先頭の1バイトを取り除いたものを返す.
     * @return 先頭の1バイトを取り除いたエンコードされたデータ
     */
    protected byte[] getEncodedString() {
        // Drops only byte 0, so the copy still holds the date and PSC bytes as well as the value.
        return Arrays.copyOfRange(encoded, 1, encoded.length);
    }

    /**
     * 年月日を取得する.
     * @return 年月日
     */
    public DLDate getDate() {
        return date;
    }

    /**
     * 値を取得する.
     * @return 値
     */
    public DLString getValue() {
        return value;
    }

    /**
     * PSC ID を取得する.
     * @return PSC ID
     */
    public String getPsc() {
        return psc;
    }
}
