/*
 * Pairs a tag number with its value bytes, as DriverLicenseParser returns them and
 * DriverLicenseCommonData matches them by tag.
 */
package jp.co.obnodex.libjeid.dl;

/**
 * DriverLicenseParser が読んだ一つのタグと値.
 */
class DriverLicenseTagObject {
    private int tag;
    private byte[] value;

    DriverLicenseTagObject(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    int getTag() {
        return tag;
    }

    byte[] getValue() {
        return value;
    }
}
