package jp.co.obnodex.libjeid;

/**
 * Dummy
 */
public final class R {
    private R() {
    }
}
