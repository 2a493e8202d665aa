/*
 * Represents one decoded character as a type code and renders it as text, HTML or JSON. Ordinary
 * characters also carry a JIS X 0208 char. Type 0 holds a real character, and 0xFFF1 to 0xFFF7
 * point to slots 0 to 6 of a DriverLicenseExternalCharactors table. Every other type, 0xFFFA
 * included, is rendered as the missing mark.
 */
package jp.co.obnodex.libjeid.dl;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.json.JsonObject;

class DriverLicenseCharacter {
    static final int TYPE_JIS_X_0208 = 0;
    static final int TYPE_EXTERNAL_1 = 0xFFF1;
    static final int TYPE_EXTERNAL_2 = 0xFFF2;
    static final int TYPE_EXTERNAL_3 = 0xFFF3;
    static final int TYPE_EXTERNAL_4 = 0xFFF4;
    static final int TYPE_EXTERNAL_5 = 0xFFF5;
    static final int TYPE_EXTERNAL_6 = 0xFFF6;
    static final int TYPE_EXTERNAL_7 = 0xFFF7;

    static final int TYPE_MISSING = 0xFFFA;

    private int type; // JISX0208, 外字１〜７
    private char jisx0208char;

    DriverLicenseCharacter(char jisX0208Char) {
        this.type = TYPE_JIS_X_0208;
        this.jisx0208char = jisX0208Char;
    }

    /**
     * Leaves jisx0208char at its default of char 0, so passing TYPE_JIS_X_0208 here gives a
     * character that prints as U+0000.
     */
    DriverLicenseCharacter(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Works without the external table: an external slot prints as a numbered placeholder,
        // such as 【※３】 for type 0xFFF3, and any type other than 0 or 0xFFF1 to 0xFFF7 prints as
        // 【※欠】.
        if (isJISX0208()) {
            return String.valueOf(jisx0208char);
        } else if (isExternal()) {
            StringBuilder sb = new StringBuilder();
            sb.append("【※");
            switch (type) {
            case TYPE_EXTERNAL_1:
                sb.append("１");
                break;
            case TYPE_EXTERNAL_2:
                sb.append("２");
                break;
            case TYPE_EXTERNAL_3:
                sb.append("３");
                break;
            case TYPE_EXTERNAL_4:
                sb.append("４");
                break;
            case TYPE_EXTERNAL_5:
                sb.append("５");
                break;
            case TYPE_EXTERNAL_6:
                sb.append("６");
                break;
            case TYPE_EXTERNAL_7:
                sb.append("７");
                break;
            default:
                return "";
            }
            sb.append("】");
            return sb.toString();
        } else {
            return "【※欠】";
        }
    }

    String toHTML(DriverLicenseExternalCharactors extChars) throws IOException {
        if (isJISX0208()) {
            return String.valueOf(jisx0208char);
        } else if (extChars == null || !isExternal()) {
            return "【※欠】";
        }
        // The slot index is the type minus 0xFFF1, so 0xFFF5 reads entry 4, and the HTML comes
        // from that table entry.
        switch (type) {
        case TYPE_EXTERNAL_1:
            return extChars.get(0).toHTML();
        case TYPE_EXTERNAL_2:
            return extChars.get(1).toHTML();
        case TYPE_EXTERNAL_3:
            return extChars.get(2).toHTML();
        case TYPE_EXTERNAL_4:
            return extChars.get(3).toHTML();
        case TYPE_EXTERNAL_5:
            return extChars.get(4).toHTML();
        case TYPE_EXTERNAL_6:
            return extChars.get(5).toHTML();
        case TYPE_EXTERNAL_7:
            return extChars.get(6).toHTML();
        default:
            return "";
        }
    }

    JsonObject toJsonObject(DriverLicenseExternalCharactors extChars) throws IOException {
        // Plain characters become an object with type text/plain and the character as value.
        // Missing or unresolvable ones carry only the type image/x-missing, with no value.
        if (isJISX0208()) {
            JsonObject char_obj = new JsonObject();
            char_obj.add("type", "text/plain");
            char_obj.add("value", String.valueOf(jisx0208char));
            return char_obj;
        } else if (extChars == null || !isExternal()) {
            JsonObject char_obj = new JsonObject();
            char_obj.add("type", "image/x-missing");
            return char_obj;
        }
        // Uses the same slot mapping as toHTML and returns the table entry's own JSON object.
        switch (type) {
        case TYPE_EXTERNAL_1:
            return extChars.get(0).toJsonObject();
        case TYPE_EXTERNAL_2:
            return extChars.get(1).toJsonObject();
        case TYPE_EXTERNAL_3:
            return extChars.get(2).toJsonObject();
        case TYPE_EXTERNAL_4:
            return extChars.get(3).toJsonObject();
        case TYPE_EXTERNAL_5:
            return extChars.get(4).toJsonObject();
        case TYPE_EXTERNAL_6:
            return extChars.get(5).toJsonObject();
        case TYPE_EXTERNAL_7:
            return extChars.get(6).toJsonObject();
        default:
            return null;
        }
    }

    int getType() {
        return type;
    }

    char getJISX0208Char() {
        return jisx0208char;
    }

    boolean isJISX0208() {
        return (type == TYPE_JIS_X_0208);
    }

    boolean isExternal() {
        return TYPE_EXTERNAL_1 <= type && type <= TYPE_EXTERNAL_7;
    }

    /**
     * True only for 0xFFFA, while the render methods treat every type that is neither JIS nor
     * external as missing.
     */
    boolean isMissing() {
        return (type == TYPE_MISSING);
    }
}
