/*
 * Checked exception, built with or without a message, which callers must catch or declare.
 */
package jp.co.obnodex.colorspace;

/**
 * このライブラリで発生する例外です。
 */
public class ColorSpaceException extends Exception {

    /**
     * コンストラクタです。
     * @param s メッセージ
     */
    public ColorSpaceException(String s) {
        super(s);
    }

    /**
     * コンストラクタです。
     */
    public ColorSpaceException() {
        super();
    }
}
