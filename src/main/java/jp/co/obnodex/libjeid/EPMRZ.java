package jp.co.obnodex.libjeid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;


/**
 * 旅券の BAC 鍵材料 (MRZ の旅券番号, 生年月日, 有効期限).
 */
public class EPMRZ extends BACKey {
    private String number;
    private String birthDate;
    private String expiryDate;

    /**
     * @param number 旅券番号 (padded with '&lt;' to 9 characters)
     * @param birthDate 生年月日 (YYMMDD)
     * @param expiryDate 有効期限 (YYMMDD)
     */
    public EPMRZ(String number, String birthDate, String expiryDate) {
        StringBuilder n = new StringBuilder(number.toUpperCase(Locale.US));
        while (n.length() < 9) {
            n.append('<');
        }
        this.number = n.toString();
        this.birthDate = birthDate;
        this.expiryDate = expiryDate;
    }

    /**
     * First 16 bytes of SHA-1 over each field followed by its check digit.
     */
    @Override
    protected byte[] getKseed() {
        String info = number + checkDigit(number) + birthDate + checkDigit(birthDate)
            + expiryDate + checkDigit(expiryDate);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Arrays.copyOf(md.digest(info.getBytes("US-ASCII")), 16);
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ICAO 9303 check digit: weights 7, 3, 1; digits as themselves, A to Z as 10 to 35, '&lt;' as 0.
     */
    public static int checkDigit(String field) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            char c = field.charAt(i);
            int v = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += v * weights[i % 3];
        }
        return sum % 10;
    }
}
