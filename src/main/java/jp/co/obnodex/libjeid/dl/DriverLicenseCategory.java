/*
 * Pairs a license-category tag with its DLDate and names the tag through a fixed table covering
 * tags 0x22 to 0x33.
 */
package jp.co.obnodex.libjeid.dl;

import java.util.HashMap;
import java.util.Locale;

// 免許の種類とその年月日を保持するクラス
public class DriverLicenseCategory {

    /**
     * Filled once in the static block and only read afterwards, by getName.
     */
    private static HashMap<Integer, String> catNames = new HashMap<>();

    static {
        catNames.put(0x22, "二・小・原");
        catNames.put(0x23, "他");
        catNames.put(0x24, "二種");
        catNames.put(0x25, "大型");
        catNames.put(0x26, "普通");
        catNames.put(0x27, "大特");
        catNames.put(0x28, "大自二");
        catNames.put(0x29, "普自二");
        catNames.put(0x2a, "小特");
        catNames.put(0x2b, "原付");
        catNames.put(0x2c, "け引");
        catNames.put(0x2d, "大二");
        catNames.put(0x2e, "普二");
        catNames.put(0x2f, "大特二");
        catNames.put(0x30, "け引二");
        catNames.put(0x31, "中型");
        catNames.put(0x32, "中二");
        catNames.put(0x33, "準中型");
    }

    int tag;
    DLDate date;

    public DriverLicenseCategory(int tag, DLDate date) {
        this.tag = tag;
        this.date = date;
    }

    public String toString() {
        return "免許の年月日(" + getName() + "): " + this.date;
    }

    public String getName() {
        String cn = catNames.get(this.tag);
        if (cn == null) {
            // Tags outside the table print as lowercase hex, e.g. 0x40 gives "0x40", and Locale.US
            // keeps the digits ASCII.
            return String.format(Locale.US, "0x%x", this.tag);
        } else {
            return cn;
        }
    }

    public DLDate getDate() {
        return this.date;
    }

    public int getTag() {
        return this.tag;
    }

    public boolean isLicensed() {
        // Delegates entirely to the date.
        return date.isLicensed();
    }
}
