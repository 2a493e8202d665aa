package jp.co.obnodex.libjeid.util;

/**
 * Base64 の符号化と復号.
 */
public class Base64 {

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Line breaks and other characters outside the alphabet are ignored.
     */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
