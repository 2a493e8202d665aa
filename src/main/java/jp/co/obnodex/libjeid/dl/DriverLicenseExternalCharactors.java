/*
 * Collects up to seven external-character glyphs from two card files and hands them out by slot
 * index. decode() reads EF03 for slots 0 and 1 and EF05 for slots 2 to 6, along with a flag byte
 * in EF05 that sets changed. get() yields null both for slots that stayed empty and for indexes
 * outside the list, so callers can treat the two cases alike.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 外字データ解釈クラスです。
 */
public class DriverLicenseExternalCharactors {
    private byte[] ef3;
    private byte[] ef5;
    private ArrayList<DriverLicenseExternalCharactor> chars;
    /**
     * True only when EF05 holds tag 0x00A0 whose first byte is 0x11.
     */
    private boolean changed;

    /**
     * 外字データを解釈します。
     * @param ef3 EF03の内容
     * @param ef5 EF05の内容
     * @throws IOException IOException
     */
    public DriverLicenseExternalCharactors(byte[] ef3, byte[] ef5)
        throws IOException {
        this.ef3 = ef3;
        this.ef5 = ef5;
        // Seven null slots are filled in up front so that set(index) in decode() works whatever
        // order the tags arrive in.
        this.chars = new ArrayList<DriverLicenseExternalCharactor>(Arrays.asList(new DriverLicenseExternalCharactor[]{null, null, null, null, null, null, null}));
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DriverLicenseExternalCharactors:\n");
        // Slots 0 and 1 come from EF03 and are always listed; slots 2 to 6 are listed only when
        // changed is true.
        for (int i=0; i<2; i++) {
            DriverLicenseExternalCharactor ec = this.chars.get(i);
            if (ec != null) {
                sb.append(ec.toString());
            }
        }
        sb.append("\n追記の有無: "+this.changed+"\n");
        if (!this.changed) {
            return sb.toString();
        }
        for (int i=2; i<7; i++) {
            DriverLicenseExternalCharactor ec = this.chars.get(i);
            if (ec != null) {
                sb.append(ec.toString());
            }
        }
        return sb.toString();
    }

    public boolean isChanged() {
        return this.changed;
    }

    private void decode() throws IOException {
        // Both files use one-byte tags; other tags are ignored, and a repeated tag replaces the
        // glyph in its slot.
        DriverLicenseParser dp3 = new DriverLicenseParser(this.ef3);
        for (;;) {
            DriverLicenseTagObject tlv = dp3.readObject();
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] val = tlv.getValue();
            switch (tag) {
            case 0x0048:
                this.chars.set(0, new DriverLicenseExternalCharactor(val));
                break;
            case 0x0049:
                this.chars.set(1, new DriverLicenseExternalCharactor(val));
                break;
            }
        }
        DriverLicenseParser dp5 = new DriverLicenseParser(this.ef5);
        for (;;) {
            DriverLicenseTagObject tlv = dp5.readObject();
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] val = tlv.getValue();
            switch (tag) {
            case 0x00A0:
                // An empty value leaves changed false instead of failing on val[0].
                if (val.length>0 && val[0] == 0x11) {
                    this.changed = true;
                }
                break;
            case 0x00A1:
                this.chars.set(2, new DriverLicenseExternalCharactor(val));
                break;
            case 0x00A2:
                this.chars.set(3, new DriverLicenseExternalCharactor(val));
                break;
            case 0x00A3:
                this.chars.set(4, new DriverLicenseExternalCharactor(val));
                break;
            case 0x00A4:
                this.chars.set(5, new DriverLicenseExternalCharactor(val));
                break;
            case 0x00A5:
                this.chars.set(6, new DriverLicenseExternalCharactor(val));
                break;
            }
        }
    }

    /**
     * Any index outside the list, negative ones included, returns null instead of throwing.
     */
    protected DriverLicenseExternalCharactor get(int index) {
        DriverLicenseExternalCharactor ec = null;
        try {
            ec = this.chars.get(index);
        } catch (IndexOutOfBoundsException e) {
        }
        return ec;
    }
}
