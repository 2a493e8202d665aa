/*
 * Carries the failed ResponseAPDU so callers can read its status word, as JeidReader does to turn
 * 6300 into a key error.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;

/**
 * カードが 9000 以外のステータスを返したことを表す例外.
 */
public class APDUException extends IOException {
    private ResponseAPDU res;

    APDUException(ResponseAPDU res) {
        super("APDU failed: " + res);
        this.res = res;
    }

    public int getSw() {
        return res.getSw();
    }

    ResponseAPDU getResponseAPDU() {
        return res;
    }
}
