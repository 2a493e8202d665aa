package jp.co.obnodex.libjeid.util;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * JIS X 0208 の区点コード (b1 &lt;&lt; 8 | b2) から Unicode への対応表.
 */
public class JIS2UNI {
    public static final Map<Integer, Integer> table = new HashMap<>();

    static {
        Charset jis = Charset.forName("ISO-2022-JP");
        for (int b1 = 0x21; b1 <= 0x7e; b1++) {
            for (int b2 = 0x21; b2 <= 0x7e; b2++) {
                String s = new String(new byte[] {0x1b, 0x24, 0x42, (byte) b1, (byte) b2}, jis);
                if (s.length() != 1 || s.charAt(0) == '\ufffd') {
                    continue;
                }
                int c = s.charAt(0);
                if (c == 0xff0d) { // fullwidth dash
                    c = 0x2212;
                } else if (c == 0xff5e) { // fullwidth tilde
                    c = 0x301c;
                }
                table.put((b1 << 8) | b2, c);
            }
        }
    }
}
