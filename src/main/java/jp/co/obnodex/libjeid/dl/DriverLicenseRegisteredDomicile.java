/*
 * Decodes the registered-domicile file into a single DLString. The constructor seeds an empty
 * DLString, then decode() scans one-byte tags and replaces it with the value of tag 0x41. That
 * value is built with the shared external characters so HTML output can show their glyphs. Other
 * tags are ignored.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

/**
 * 本籍.
 */
public class DriverLicenseRegisteredDomicile {
    private byte[] encoded;
    private DriverLicenseExternalCharactors extChars;
    private DLString registeredDomicile;

    public DriverLicenseRegisteredDomicile(byte[] encoded, DriverLicenseExternalCharactors extChars) throws IOException{
        this.encoded = encoded;
        this.extChars = extChars;
        // Keeps the getter and toString() non-null when tag 0x41 is absent.
        this.registeredDomicile = new DLString(new byte[0]);
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DriverLicenseRegisteredDomicile:\n");
        sb.append("  本籍: "+this.registeredDomicile+"\n");
        return sb.toString();
    }

    /**
     * 符号化されたデータを返します。
     * @return データの符号化
     */
    public byte[] getEncoded() {
        return this.encoded;
    }

    /**
     * 本籍を返します。
     * @return 本籍
     */
    public DLString getRegisteredDomicile() {
        return this.registeredDomicile;
    }

    /**
     * Returns HTML only when external characters occur, otherwise plain text; the glyphs come from
     * the extChars given to the constructor, not from the argument.
     */
    public String getRegisteredDomicileHtml(DriverLicenseExternalCharactors extChars) throws IOException {
        if (this.registeredDomicile.hasExtChars()) {
            return this.registeredDomicile.toHTML();
        }
        return this.registeredDomicile.toString();
    }

    /**
     * Always throws, pointing callers to the DLString itself.
     */
    public String getRegisteredDomicileJson(DriverLicenseExternalCharactors extChars)
        throws IOException {
        throw new UnsupportedOperationException("Use getRegisteredDomicile().toJSON(), please.");
    }

    private void decode() throws IOException {
        DriverLicenseParser dp = new DriverLicenseParser(this.encoded);
        for (;;) {
            DriverLicenseTagObject tlv = dp.readObject();
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] val = tlv.getValue();
            switch (tag) {
            case 0x41:
                this.registeredDomicile = new DLString(val, this.extChars);
                break;
            }
        }
    }
}
