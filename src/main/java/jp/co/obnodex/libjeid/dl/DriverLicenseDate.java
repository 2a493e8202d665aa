/*
 * Parses a short code string into an era index and a two-digit year, month and day, then formats
 * it or turns it into a java.util.Date. A 14-byte input is first narrowed to 7 bytes. decode reads
 * the era from the first byte and the numbers from the next six as decimal text. toDate maps era
 * plus year onto a Gregorian year and caches the result.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 年月日.
 */
public class DriverLicenseDate {
    private static ArrayList<String> eraNames;

    static {
        // A name's position in the list equals its era code, so the digit in the first byte
        // indexes it directly.
        eraNames = new ArrayList<>();
        eraNames.add("不明");
        eraNames.add("明治");
        eraNames.add("大正");
        eraNames.add("昭和");
        eraNames.add("平成");
        eraNames.add("令和");
    }

    private byte[] encoded;
    private int eraCode; // 0:不明 1:明治 2:大正 3:昭和 4:平成 5:令和
    private String era;  // 年号名
    private int year;
    private int month;
    private int day;
    private Date dateObject;

    public DriverLicenseDate(byte[] encoded) throws IOException {
        if (encoded.length == 14) {
            // A 14-byte input is taken as seven 2-byte JIS X 0208 codes and reduced to their
            // second bytes; any other length is used as is.
            this.encoded = jisx0208ToJisx0201(encoded);
        } else {
            this.encoded = encoded;
        }
        decode();
    }

    /**
     * エンコードされたデータを取得する.
     * @return エンコードされたデータ
     */
    protected byte[] getEncoded() {
        return encoded;
    }

    private void decode() throws IOException {
        int eraChar = encoded[0];
        // A leading '*' means an unknown date: every number becomes 1, so isLicensed is true and
        // toString prints 不明.
        if (eraChar == '*') {
            eraCode = 0;
            era = eraNames.get(0);
            day = 1;
            month = 1;
            year = 1;
            return;
        }
        // For example, input "4020315" gives era code 4 (平成), year 2, month 3 and day 15. A code
        // outside 0 to 5, including a negative one from a non-digit, keeps its number but gets the
        // era name ????.
        eraCode = eraChar - '0';
        try {
            era = eraNames.get(eraCode);
        } catch (IndexOutOfBoundsException e) {
            era = "????";
        }

        String str = new String(encoded);
        // parseInt throws NumberFormatException on non-digits, and input shorter than 7 bytes
        // throws StringIndexOutOfBoundsException; both are unchecked and escape the constructor.
        year = Integer.parseInt(str.substring(1, 3));
        month = Integer.parseInt(str.substring(3, 5));
        day = Integer.parseInt(str.substring(5, 7));
    }

    /**
     * 免許があるかを判定する.
     * @return 免許があれば{@code true}
     */
    public boolean isLicensed() {
        // All three numbers at zero means no date; an input such as "0000000" gives this, and
        // toString then prints なし.
        return year != 0 || month != 0 || day != 0;
    }

    @Override
    public String toString() {
        if (!isLicensed()) {
            return "なし";
        } else if (eraCode == 0) {
            return "不明";
        } else {
            // With era 4, year 2, month 3 and day 15 this prints 平成02年03月15日.
            return format("%s%02d年%02d月%02d日");
        }
    }

    /**
     * 年月日を java.util.Date に変換する.
     * @return 年月日
     */
    public Date toDate() {
        if (dateObject == null) {
            int y;
            int m = month;
            int d = day;
            switch (eraCode) {
                case 1:
                    // Each era adds a fixed offset to its year; for example, era 4 year 2 gives
                    // 1990 and era 5 year 1 gives 2019.
                    y = year + 1867;
                    break;
                case 2:
                    y = year + 1911;
                    break;
                case 3:
                    y = year + 1925;
                    break;
                case 4:
                    y = year + 1988;
                    break;
                case 5:
                    y = year + 2018;
                    break;
                // An unknown era gives January 1 of year 1; the month and day fields stay as read.
                default:
                    m = 1;
                    d = 1;
                    // fall through
                case 6:
                    // Era code 6, which decode names ????, keeps the parsed month and day but uses
                    // year 1.
                    y = 1;
                    break;
            }
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
            // Calendar months count from 0, hence m - 1. The time is midnight in the Asia/Tokyo
            // zone, and the result is cached in dateObject for later calls.
            cal.set(y, m - 1, d, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            dateObject = cal.getTime();
        }
        return dateObject;
    }

    /**
     * フォーマットを指定して文字列に変換する.
     * フォーマットにはパラメータとして、年号、年、月、日が
     * 順に渡される。
     * @param fmt String.format() の書式
     * @return フォーマット後の文字列
     */
    public String format(String fmt) {
        return String.format(fmt, era, year, month, day);
    }

    /* JISX0208エンコーディングを仮定し、2byteコード列を
     * JISX0201と思われるコードに変換する */
    private byte[] jisx0208ToJisx0201(byte[] buf) {
        byte[] res = new byte[buf.length / 2];
        for (int i = 0; i < buf.length / 2; i++) {
            // Keeps the second byte of each pair; for JIS X 0208 full-width digits that byte
            // equals the ASCII digit, so ４ (0x23 0x34) becomes '4'.
            res[i] = buf[i * 2 + 1];
        }
        return res;
    }
}
