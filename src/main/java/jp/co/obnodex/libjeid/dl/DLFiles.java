/*
 * load builds an empty DLFiles and hands it with the buffer to the inherited two-argument load,
 * returning that result.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

public class DLFiles extends DriverLicenseFiles {

    public static DLFiles load (byte[] buf) throws IOException {
        return load (buf, new DLFiles ());
    }
}
