/*
 * Decodes the card-face record of a driver's license into typed fields and exposes them through
 * getters. The constructor stores the raw bytes and the external-character set, seeds name, alias
 * and address with empty DLString values, then runs decode(). decode() walks the record with a
 * one-byte-tag DriverLicenseParser and fills one field per tag. Text that may contain external
 * characters is built with the shared DriverLicenseExternalCharactors so HTML output can embed
 * their glyphs; other text is decoded without it. Conditions and license categories accumulate in
 * lists, while every other tag overwrites its field, so a repeated tag keeps its last value.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 券面情報.
 */
public class DriverLicenseEntries {
    /**
     * Raw record bytes, returned unchanged by getEncoded().
     */
    private byte[] encoded;
    /**
     * Taken from the first byte of tag 0x0011 as an unsigned value; stays 0 when the tag is
     * absent.
     */
    private int jisx0208year;
    private DLString name;
    /**
     * kana, callName, the three dates, refNumber, colorClass, pscName and licenseNumber stay null
     * when their tag is missing, unlike the three DLString fields seeded in the constructor.
     */
    private String kana;
    private DLString aliasName;
    private String callName;
    private DLDate birthDate;
    private DLString addr;
    private DLDate issueDate;
    private String refNumber;
    private String colorClass;
    private DLDate expireDate;
    private List<String> conditions;
    private String pscName;
    private String licenseNumber;
    private ArrayList<DriverLicenseCategory> categories;
    /**
     * Passed to the DLString values decoded from tags 0x0012, 0x0014 and 0x0017 so their external
     * characters can be rendered.
     */
    private DriverLicenseExternalCharactors extChars;

    public DriverLicenseEntries(byte[] encoded, DriverLicenseExternalCharactors extChars) throws IOException{
        this.encoded = encoded;
        // These empty defaults keep getName(), getAliasName() and getAddr() non-null even when the
        // record lacks their tags.
        this.name = new DLString(new byte[0]);
        this.aliasName = new DLString(new byte[0]);
        this.addr = new DLString(new byte[0]);
        this.conditions = new ArrayList<String>();
        this.categories = new ArrayList<DriverLicenseCategory>();
        this.extChars = extChars;
        // Must run last, because decode() reads extChars and adds to the lists created above.
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DriverLicenseEntries:\n");
        // The year is printed as two hex digits, so a stored value of 41 prints as 29.
        sb.append("  JIS X 0208 制定年番号: "+String.format("%02x", getJISX0208Year())+"\n");
        sb.append("  氏名: "+getName()+"\n");
        sb.append("  呼び名(カナ): "+getKana()+"\n");
        sb.append("  通称名: "+getAliasName()+"\n");
        sb.append("  統一氏名(カナ): "+getCallName()+"\n");
        sb.append("  生年月日: "+getBirthDate()+"\n");
        sb.append("  住所: "+getAddr()+"\n");
        sb.append("  交付年月日: "+getIssueDate()+"\n");
        sb.append("  照会番号: "+getRefNumber()+"\n");
        sb.append("  免許証の色区分: "+getColorClass()+"\n");
        sb.append("  有効期間の末日: "+getExpireDate()+"\n");
        // Each condition and each category gets its own line, in the order decode() added them.
        Iterator<String> conditionIterator = getConditions().iterator();
        while(conditionIterator.hasNext()) {
            String condition = conditionIterator.next();
            sb.append("  免許の条件: "+condition+"\n");
        }
        sb.append("  公安委員会名: "+getPscName()+"\n");
        sb.append("  免許証の番号: "+getLicenseNumber()+"\n");
        Iterator<DriverLicenseCategory> categoryIterator = getCategories().iterator();
        while(categoryIterator.hasNext()) {
            DriverLicenseCategory category = categoryIterator.next();
            sb.append("  "+category.toString()+"\n");
        }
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
     * JIS X 0208の制定年番号を返します。
     * @return JIS X 0208の制定年番号
     */
    public int getJISX0208Year() {
        return this.jisx0208year;
    }

    /**
     * 氏名を返します。
     * @return 氏名
     */
    public DLString getName() {
        return this.name;
    }

    /**
     * Returns the HTML form only when the name contains external characters, otherwise the plain
     * string; the glyphs come from the extChars given to the constructor, not from the argument.
     */
    public String getNameHtml(DriverLicenseExternalCharactors extChars) throws IOException {
        if (this.name.hasExtChars()) {
            return this.name.toHTML();
        }
        return this.name.toString();
    }

    /**
     * Always throws; callers are directed to the DLString returned by getName().
     */
    public String getNameJson(DriverLicenseExternalCharactors extChars)
        throws IOException {
        throw new UnsupportedOperationException("Use getName().toJSON(), please.");
    }

    /**
     * 呼び名（カナ）を返します。
     * @return 呼び名（カナ）
     */
    public String getKana() {
        return this.kana;
    }

    /**
     * 通称名を返します。
     * @return 通称名
     */
    public DLString getAliasName() {
        return this.aliasName;
    }

    /**
     * 統一氏名（カナ）を返します。
     * @return 統一氏名（カナ）
     */
    public String getCallName() {
        return this.callName;
    }

    /**
     * 生年月日を返します。
     * @return 生年月日
     */
    public DLDate getBirthDate() {
        return this.birthDate;
    }

    /**
     * 住所を返します。
     * @return 住所
     */
    public DLString getAddr() {
        return this.addr;
    }

    /**
     * Same rule as getNameHtml, applied to the address: HTML only when external characters occur,
     * plain text otherwise.
     */
    public String getAddrHtml(DriverLicenseExternalCharactors extChars) throws IOException {
        if (this.addr.hasExtChars()) {
            return this.addr.toHTML();
        }
        return this.addr.toString();
    }

    /**
     * Always throws; use getAddr() instead.
     */
    public String getAddrJson(DriverLicenseExternalCharactors extChars)
        throws IOException {
        throw new UnsupportedOperationException("Use getAddr().toJSON(), please.");
    }

    /**
     * 交付年月日を返します。
     * @return 交付年月日
     */
    public DLDate getIssueDate() {
        return this.issueDate;
    }

    /**
     * 照会番号を返します。
     * @return 照会番号
     */
    public String getRefNumber() {
        return this.refNumber;
    }

    /**
     * 免許証の色区分を返します。
     * @return 免許証の色区分
     */
    public String getColorClass() {
        return this.colorClass;
    }

    /**
     * 有効期間の末日を返します。
     * @return 有効期間の末日
     */
    public DLDate getExpireDate() {
        return this.expireDate;
    }

    /**
     * 免許の条件を返します。
     * @return 免許の条件
     */
    public List<String> getConditions() {
        // Returns the list held by this object, so changes a caller makes also show up here and in
        // toString().
        return this.conditions;
    }

    /**
     * 公安委員会名を返します。
     * @return 公安委員会名
     */
    public String getPscName() {
        return this.pscName;
    }

    /**
     * 免許証の番号を返します。
     * @return 免許証の番号
     */
    public String getLicenseNumber() {
        return licenseNumber;
    }

    /**
     * 免許の種類およびその年月日を返します。
     * @return 免許の種類およびその年月日のリスト
     */
    public List<DriverLicenseCategory> getCategories() {
        return this.categories;
    }

    /**
     * 免許の種類およびその年月日を返します。
     * @return 免許の種類およびその年月日(該当なしはnull)
     */
    public DriverLicenseCategory getCategory(int tag) {
        // Linear scan that returns the first category whose tag equals the argument; for example
        // getCategory(0x22) finds the entry decoded from tag 0x0022. Returns null when none
        // matches.
        Iterator<DriverLicenseCategory> i = getCategories().iterator();
        while(i.hasNext()) {
            DriverLicenseCategory cat = i.next();
            if (cat.getTag() == tag) {
                return cat;
            }
        }
        return null;
    }

    private void decode() throws IOException {
        // Tags are one byte wide, the parser default; the loop ends when readObject() returns null
        // at the end of the data or at an 0xFF tag byte.
        DriverLicenseParser dp = new DriverLicenseParser(this.encoded);
        for (;;) {
            DriverLicenseTagObject tlv = dp.readObject();
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] val = tlv.getValue();
            // Unknown tags are skipped without error.
            switch (tag) {
            case 0x0011:
                this.jisx0208year = val[0] & 0xFF;
                break;
            case 0x0012:
                this.name = new DLString(val, this.extChars);
                break;
            case 0x0013:
                // Kana, call name, color class, conditions and the commission name are decoded
                // without external characters, so they are kept as plain strings.
                this.kana = new DLString(val).toString();
                break;
            case 0x0014:
                this.aliasName = new DLString(val, this.extChars);
                break;
            case 0x0015:
                this.callName = new DLString(val).toString();
                break;
            case 0x0016:
                this.birthDate = new DLDate(val);
                break;
            case 0x0017:
                this.addr = new DLString(val, this.extChars);
                break;
            case 0x0018:
                this.issueDate = new DLDate(val);
                break;
            case 0x0019:
                // The reference and license numbers are read with the platform default charset
                // rather than through DLString.
                this.refNumber = new String(val);
                break;
            case 0x001a:
                this.colorClass = new DLString(val).toString();
                break;
            case 0x001b:
                this.expireDate = new DLDate(val);
                break;
            case 0x001c:
            case 0x001d:
            case 0x001e:
            case 0x001f:
                // Four condition tags feed one list; empty values are dropped, so only conditions
                // with content appear.
                if (val.length>0) {
                    this.conditions.add(new DLString(val).toString());
                }
                break;
            case 0x0020:
                this.pscName = new DLString(val).toString();
                break;
            case 0x0021:
                this.licenseNumber = new String(val);
                break;
            case 0x0022:
            case 0x0023:
            case 0x0024:
            case 0x0025:
            case 0x0026:
            case 0x0027:
            case 0x0028:
            case 0x0029:
            case 0x002A:
            case 0x002B:
            case 0x002C:
            case 0x002D:
            case 0x002E:
            case 0x002F:
            case 0x0030:
            case 0x0031:
            case 0x0032:
            case 0x0033:
                // Each of the eighteen tags 0x0022 to 0x0033 adds one category that pairs the tag
                // with the date decoded from its value, so several categories can be present at
                // once.
                this.categories.add(new DriverLicenseCategory(tag, new DLDate(val)));
                break;
            }
        }
    }
}
