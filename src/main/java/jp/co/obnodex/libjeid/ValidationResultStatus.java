package jp.co.obnodex.libjeid;

/**
 * 検証ステータスを表す.
 */
public enum ValidationResultStatus {
    /**
     * 署名検証に成功
     */
    VALID(0),

    /**
     * デジタル署名が不正.
     */
    INVALID_SIGNATURE(1),

    /**
     * 証明書が無効.
     */
    INVALID_CERTIFICATE(2);

    /** 署名検証ステータスの列挙値(数値) */
    public final int status;

    /**
     * コンストラクタ.
     * @param status 署名検証ステータスの数値
     */
    private ValidationResultStatus(int status) {
        // The numeric codes 0 to 2 are fixed per constant and do not depend on declaration order.
        this.status = status;
    }
}
