/*
 * Reads BER-encoded tag-length-value objects one at a time from a byte array, using a shared
 * cursor so that successive readObject calls walk through consecutive objects. Each call returns
 * null at the end of input or on a 0x00 0x00 padding pair. It throws IOException when the data
 * runs short, and otherwise copies the value bytes into a new BERObject.
 */
package jp.co.obnodex.libjeid.priv.asn1;

import java.io.IOException;
import java.util.Arrays;

/**
 * BERパーサ.
 */
public class BERParser {

    /** エンコードされたバイト列 */
    private byte[] encoded;

    /** 読み込み位置 */
    private int pos;

    /** 入力バイト列のサイズ */
    private int size;

    /**
     * コンストラクタ.
     *
     * @param encoded エンコードされたバイト列
     */
    public BERParser(final byte[] encoded) {
        this.encoded = encoded;
        this.pos = 0;
        this.size = encoded.length;
    }

    /**
     * BERオブジェクトを読み込む.
     * @return BERオブジェクト(終端またはゼロパディングの場合はnull)
     *
     * @throws IOException 入出力例外
     */
    public BERObject readObject()
        throws IOException {

        // EOFの場合
        if (this.pos >= this.size)
            return null;

        // 識別子オクテット
        // タグ番号が31以上の場合は後続オクテットに格納されるが、
        // 現時点では後続1オクテットのケースのみを解析する
        int id = (this.encoded[this.pos++] & 0xff);

        // クラス(ビット8と7)
        byte cls = (byte)((id >> 6) & 0x03);

        // タグ(ビット5-1)
        int tag = (id & 0x1f);

        // When the low five bits are all set (0x1F), the tag number follows in one extra byte. For
        // example, 0x5F 0x24 gives tag 0x24.
        if (tag == 0x1f) {
            // タグ番号が31の場合、次のオクテットを読み込む
            // TODO: 長いタグ形式への対応
            if (this.pos >= this.size) {
                throw new IOException("no tag");
            }
            tag = (this.encoded[this.pos++] & 0xff);
        }

        // 長さと内容の読み込み
        if (this.pos >= this.size) {
            throw new IOException("no length");
        }
        int b = (this.encoded[this.pos++] & 0xff);

        // A padding pair also returns null, with pos already moved past both bytes.
        if (id == 0 && b == 0) {
            // IDと長さがともに0x00の場合はゼロパディングとみなして無視する
            return null;
        }

        // 長さ
        // TODO: 不定長の場合の対応
        int len = b;
        // If the high bit is set, the length is in long form and the low seven bits count the
        // length bytes that follow. Only two are accepted, so 0x82 0x01 0x00 gives 256.
        if ((b & 0x80) != 0) {
            int n = (b & 0x7f);

            // TODO: 汎用的な解析処理に置き換える
            if (n != 2) {
                throw new IOException("unexpected length of length: " + n);
            }
            if (this.pos + n > this.size) {
                throw new IOException("no length");
            }
            len = 0;
            for (int i = 0; i < n; i ++) {
                len = (len << 8) + (this.encoded[this.pos++] & 0xff);
            }
        }

        // バイト列
        if (len > this.size - this.pos) {
            throw new IOException("unexpected end of data: " + len);
        }
        byte[] value = Arrays.copyOfRange(this.encoded, this.pos, this.pos + len);
        // Moving past the value leaves pos at the next object's identifier.
        this.pos += len;

        // BERオブジェクトの構築
        return new BERObject(cls, tag, value);
    }
}
