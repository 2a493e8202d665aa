package jp.co.obnodex.libjeid.priv.asn1;

import java.nio.charset.StandardCharsets;

import jp.co.obnodex.libjeid.util.Hex;

/**
 * BERオブジェクト.
 */
public class BERObject {

    /** クラス */
    private byte cls;

    /** タグ */
    private int tag;

    /** 値 */
    private byte[] value;

    /**
     * コンストラクタ.
     *
     * @param cls クラス
     * @param tag タグ
     * @param value 値
     */
    public BERObject(final byte cls,
                     final int tag,
                     final byte[] value) {
        this.cls = cls;
        this.tag = tag;
        // The array is kept as given, not copied, so later changes by the caller show through
        // here.
        this.value = value;
    }

    /**
     * 文字列表現を返す.
     *
     * @return 文字列表現
     */
    public String toString() {
        // Needs a non-null value, as does getLength.
        return new StringBuffer("BERObject: \n").
            append("  cls: 0x" + String.format("%X", cls) + "\n").
            append("  tag: 0x" + String.format("%X", tag) + "\n").
            append("  length: " + value.length + "\n").
            append("  value: " + Hex.encode(value) + "\n").
            toString();
    }

    /**
     * タグを取得する.
     *
     * @return タグ
     */
    public int getTag() {
        return this.tag;
    }

    /**
     * 値の長さ(バイト数)を取得する.
     *
     * @return 値の長さ
     */
    public int getLength() {
        return this.value.length;
    }

    /**
     * 値を取得する.
     *
     * @return 値
     */
    public byte[] getValue() {
        // Returns the stored array itself, so writing to it changes this object.
        return this.value;
    }

    /**
     * 値を文字列表現にして返す.
     *
     * @return 値の文字列表現
     */
    public String getStringValue() {
        // Decodes as UTF-8, the cards' text encoding, whatever the platform default charset.
        return new String(this.value, StandardCharsets.UTF_8);
    }

}
