/*
 * Decodes the common data element of a driver license. The constructor keeps the raw bytes and
 * runs decode, which walks every object DriverLicenseParser returns and takes the fields from tag
 * 0x45. Objects with other tags are skipped; without a 0x45 object, all three fields stay null.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * 共通データ要素 (tag 0x45): 仕様書バージョン番号 (3 bytes), 交付年月日 and 有効期間の末日
 * (4 bytes of BCD each, YYYYMMDD).
 */
public class DriverLicenseCommonData {
    private byte[] encoded;
    private String specificationVersion;
    private String issueDate;
    private String expireDate;

    public DriverLicenseCommonData(byte[] encoded) throws IOException {
        this.encoded = encoded;
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DriverLicenseCommonData:\n")
            .append("  仕様書バージョン番号: " + specificationVersion + "\n")
            .append("  交付年月日: " + issueDate + "\n")
            .append("  有効期間の末日: " + expireDate + "\n");
        return sb.toString();
    }

    public byte[] getEncoded() {
        return encoded;
    }

    public String getSpecificationVersion() {
        return specificationVersion;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    private void decode() throws IOException {
        DriverLicenseParser dp = new DriverLicenseParser(encoded);
        for (;;) {
            DriverLicenseTagObject tlv = dp.readObject();
            if (tlv == null) {
                break;
            }
            byte[] val = tlv.getValue();
            // If tag 0x45 appears more than once, the last one wins.
            if (tlv.getTag() == 0x45) {
                // At least 11 bytes are needed: 3 for the version and 4 for each date.
                if (val.length < 11) {
                    throw new IOException("invalid common data: " + val.length);
                }
                specificationVersion = new String(val, 0, 3, "US-ASCII");
                // Hex-encoding BCD bytes gives their decimal digits, so 20 19 04 01 becomes
                // 20190401.
                issueDate = Hex.encode(java.util.Arrays.copyOfRange(val, 3, 7), "");
                expireDate = Hex.encode(java.util.Arrays.copyOfRange(val, 7, 11), "");
            }
        }
    }
}
