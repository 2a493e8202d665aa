package jp.co.obnodex.libjeid.rc;

import java.io.IOException;

/**
 * 個別代理権。Encoded and decoded as 包括代理権 is.
 */
public class RCIndividualPermission extends RCComprehensivePermission {

    /**
     * 個別代理権を生成する。
     * @param encoded Type-Length-Valueの符号化されたデータ
     */
    public RCIndividualPermission(byte[] encoded) throws IOException {
        super(encoded);
    }

    public String toString() {
        return "RCIndividualPermission:\n  Permission: " + getPermission() + "\n";
    }
}
