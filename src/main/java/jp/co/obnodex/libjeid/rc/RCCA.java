package jp.co.obnodex.libjeid.rc;

import java.util.ArrayList;

/**
 * 証明書。
 */
class RCCA {
    /**
     * 証明書リスト。
     */
    protected static ArrayList<String> certs = new ArrayList<String>();
}
