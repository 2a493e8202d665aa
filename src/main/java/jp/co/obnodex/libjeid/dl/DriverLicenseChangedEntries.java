/*
 * Splits an encoded block of tagged records into per-category lists of amendment entries plus one
 * flag. The constructor stores the bytes and the external-character table and creates every list
 * empty, then calls decode. decode reads records with DriverLicenseParser until it returns null
 * and routes each one by the range its tag falls in. Each routed record becomes a
 * DriverLicenseChangedEntry, so a record too short for that class stops construction with an
 * IOException. Callers read either the entry lists themselves or string lists built from each
 * entry's bytes after its first byte.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 記載事項追記のリスト.
 */
public class DriverLicenseChangedEntries {
    /* 追記の有無 */
    private boolean changed;
    /* 追記リスト */
    private List<DriverLicenseChangedEntry> newPscNameList;
    private List<DriverLicenseChangedEntry> newNameList;
    private List<DriverLicenseChangedEntry> newKanaList;
    private List<DriverLicenseChangedEntry> newAddrList;
    private List<DriverLicenseChangedEntry> newConditionList;
    private List<DriverLicenseChangedEntry> conditionCancellationList;
    private List<DriverLicenseChangedEntry> remarkList;
    private List<DriverLicenseChangedEntry> reserveList;
    /**
     * Filled from tags 171 to 175; the lists above take blocks of fifteen or eight consecutive
     * tags, as laid out in decode.
     */
    private List<DriverLicenseChangedEntry> newRegisteredDomicileList;
    /* エンコードされたデータ */
    private byte[] encoded;
    /* 外字 */
    private DriverLicenseExternalCharactors extChars;

    /**
     * 記載事項追記のリストを構築する.
     * @param encoded エンコードされたデータ
     * @param extChars 外字
     * @throws IOException データのブロック長が想定外の場合
     */
    public DriverLicenseChangedEntries(byte[] encoded,
                                       DriverLicenseExternalCharactors extChars)
        throws IOException {
        this.encoded = encoded;
        newPscNameList = new ArrayList<>();
        newNameList = new ArrayList<>();
        newKanaList = new ArrayList<>();
        newAddrList = new ArrayList<>();
        newConditionList = new ArrayList<>();
        conditionCancellationList = new ArrayList<>();
        remarkList = new ArrayList<>();
        reserveList = new ArrayList<>();
        newRegisteredDomicileList = new ArrayList<>();
        this.extChars = extChars;
        // The lists and extChars must be in place before this call, because decode appends to the
        // lists and hands extChars to every entry it builds.
        decode();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DriverLicenseChangedEntries:\n");
        sb.append("  追記の有無: " + changed + "\n");
        // The flag and the lists are filled independently in decode, so when the flag is false
        // only the header and the flag are printed, even if some lists hold entries.
        if (!changed) {
            return sb.toString();
        }
        for (DriverLicenseChangedEntry e : newPscNameList) {
            sb.append("  住所地公安委員会名: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : newNameList) {
            sb.append("  新氏名: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : newKanaList) {
            sb.append("  新呼び名: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : newAddrList) {
            sb.append("  新住所: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : newConditionList) {
            sb.append("  新条件: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : conditionCancellationList) {
            sb.append("  条件解除: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : remarkList) {
            sb.append("  備考: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : reserveList) {
            sb.append("  予備: " + e + "\n");
        }
        for (DriverLicenseChangedEntry e : newRegisteredDomicileList) {
            sb.append("  新本籍: " + e + "\n");
        }
        return sb.toString();
    }

    /**
     * エンコードされたデータを取得する.
     * @return エンコードされたデータ
     */
    protected byte[] getEncoded() {
        // Returns the stored array itself, the same one the constructor received, so changes made
        // through it alter this object's source bytes.
        return encoded;
    }

    /**
     * 追記があるかを判定する.
     * @return 追記があれば {@code true}
     */
    public boolean isChanged() {
        // True only if some record tagged 80 or 170 had 0x11 as its first value byte; entries in
        // the lists have no effect on it.
        return changed;
    }

    /**
     * 新住所地公安委員会名のリストを取得する.
     * @return 新住所地公安委員会名のリスト
     */
    public List<DriverLicenseChangedEntry> getNewPscNameList() {
        // Returns the live list rather than a copy, so a caller that adds or removes items changes
        // what toString and getNewPscNames see; the other list getters behave the same way.
        return newPscNameList;
    }

    /**
     * 新住所地公安委員会名のリストを文字列に変換して取得する.
     * @return 新住所地公安委員会名のリストを文字列に変換したもの
     */
    public List<String> getNewPscNames() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e : newPscNameList) {
            try {
                // Converts every byte of the entry after its first one, so the date and PSC ID
                // bytes are included, with DLString and no external-character table. An entry
                // whose conversion throws is skipped silently, so the result can be shorter than
                // the list and positions need not match.
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 新氏名のリストを取得する.
     * @return 新氏名のリスト
     */
    public List<DriverLicenseChangedEntry> getNewNameList() {
        return newNameList;
    }

    /**
     * 新氏名のリストを文字列に変換して取得する.
     * @return 新氏名のリストを文字列に変換したもの
     * @throws Exception 文字列への変換に失敗した場合
     */
    public List<String> getNewNames() throws Exception {
        List<String> output = new ArrayList<String>();
        for (DriverLicenseChangedEntry e : newNameList) {
            try {
                // Same conversion and silent skipping as getNewPscNames, applied to newNameList.
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 新呼び名のリストを取得する.
     * @return 新呼び名のリスト
     */
    public List<DriverLicenseChangedEntry> getNewKanaList() {
        return newKanaList;
    }

    /**
     * 新呼び名のリストを文字列に変換して取得する.
     * @return 新呼び名のリストを文字列に変換したもの
     */
    public List<String> getNewCallNames() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e : newKanaList) {
            try {
                // Reads newKanaList, with the same conversion and skipping as getNewPscNames.
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 新住所のリストを取得する.
     * @return 新住所のリスト
     */
    public List<DriverLicenseChangedEntry> getNewAddrList() {
        return newAddrList;
    }

    /**
     * 新住所のリストを文字列に変換して取得する.
     * @return 新住所のリストを文字列に変換したもの
     */
    public List<String> getNewAddrs() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e : newAddrList) {
            try {
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 新条件のリストを取得する.
     * @return 新条件のリスト
     */
    public List<DriverLicenseChangedEntry> getNewConditionList() {
        return newConditionList;
    }

    /**
     * 新条件のリストを文字列に変換して取得する.
     * @return 新条件のリストを文字列に変換したもの
     */
    public List<String> getNewConditions() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e : newConditionList) {
            try {
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 条件解除のリストを取得する.
     * @return 条件解除のリスト
     */
    public List<DriverLicenseChangedEntry> getConditionCancellationList() {
        return conditionCancellationList;
    }

    /**
     * 条件解除のリストを文字列に変換して取得する.
     * @return 条件解除のリストを文字列に変換したもの
     */
    public List<String> getConditionCancellations() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e : conditionCancellationList) {
            try {
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 備考のリストを取得する.
     * @return 備考のリスト
     */
    public List<DriverLicenseChangedEntry> getRemarkList() {
        return remarkList;
    }

    /**
     * 備考のリストを文字列に変換して取得する.
     * @return 備考のリストを文字列に変換したもの
     */
    public List<String> getRemarks() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e : remarkList) {
            try {
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /**
     * 予備のリストを取得する.
     * @return 予備のリスト
     */
    public List<DriverLicenseChangedEntry> getReserveList() {
        return reserveList;
    }

    /**
     * 新本籍のリストを取得する.
     * @return 新本籍のリスト
     */
    public List<DriverLicenseChangedEntry> getNewRegisteredDomicileList() {
        return newRegisteredDomicileList;
    }

    /**
     * 新本籍のリストを文字列に変換して取得する.
     * @return 新本籍のリストを文字列に変換したもの
     */
    public List<String> getNewRegisteredDomiciles() {
        List<String> output = new ArrayList<>();
        for (DriverLicenseChangedEntry e :
                 newRegisteredDomicileList) {
            try {
                // Same conversion and skipping as getNewPscNames, applied to
                // newRegisteredDomicileList.
                output.add((new DLString(e.getEncodedString())).toString());
            } catch (Exception ignore) {}
        }

        return output;
    }

    /* タグの範囲ごとに追記を各リストへ振り分ける */
    private void decode() throws IOException {
        // Records are read in stream order, so each list keeps the order in which its tags appear
        // in the data.
        DriverLicenseParser parser = new DriverLicenseParser(encoded);

        while (true) {
            DriverLicenseTagObject tlv = parser.readObject();
            // A null object marks the end of the data and is the only exit from the loop.
            if (tlv == null) {
                break;
            }
            int tag = tlv.getTag();
            byte[] encodedEntry = tlv.getValue();

            switch (tag) {
            case 80:
            case 170:
                // The flag is only ever set to true here. An empty value or any other first byte
                // leaves it unchanged, so one matching record among several is enough.
                if (encodedEntry.length > 0 && encodedEntry[0] == 0x11) {
                    changed = true;
                }
                break;

            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
                // Fifteen tags, 81 through 95, feed this list. An entry shorter than 25 bytes
                // throws IOException out of decode and out of the constructor, and no later
                // records are read.
                newPscNameList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
                // Tags 96 through 103, eight in all; each following list takes the next block of
                // eight, ending with the reserve list at 144 to 151.
                newNameList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
                newKanaList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
                newAddrList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                newConditionList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
                conditionCancellationList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
                remarkList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
                reserveList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
                // Tags 171 through 175. Tags 152 to 169, anything below 80 and anything above 175
                // fall to default and are dropped without error.
                newRegisteredDomicileList.add(new DriverLicenseChangedEntry(encodedEntry, extChars));
                break;

            default:
            }
        }
    }
}
