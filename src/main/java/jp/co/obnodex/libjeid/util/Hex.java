package jp.co.obnodex.libjeid.util;

/**
 * バイト列を16進文字列に変換する.
 */
public class Hex {

    public static String encode(byte[] bytes) {
        return encode(bytes, " ");
    }

    public static String encode(byte[] bytes, String separator) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(String.format("%02X", bytes[i] & 0xff));
        }
        return sb.toString();
    }
}
