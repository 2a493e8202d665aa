/*
 * Adds nothing to DriverLicenseDate, and the constructor passes the encoded bytes and any
 * IOException straight through.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

public class DLDate extends DriverLicenseDate {

    public DLDate(byte[] encoded) throws IOException {
        super(encoded);
    }
}
