/*
 * Wraps a ValidationResultStatus so callers can test it with isValid and print it with toString.
 * toString gives the constant's name for the three known values and UNKNOWN otherwise.
 */
package jp.co.obnodex.libjeid;

/**
 * 署名検証の結果を表す.
 */
public class ValidationResult {

    /** 現在の検証ステータス */
    private ValidationResultStatus status;

    /**
     * コンストラクタ.
     */
    public ValidationResult(ValidationResultStatus status) {
        this.status = status;
    }

    /**
     * 検証結果を文字列に変換する.
     * @return 検証結果を表す文字列
     */
    public String toString() {
        switch (status) {
        case VALID:
            return "VALID";
        case INVALID_SIGNATURE:
            return "INVALID_SIGNATURE";
        case INVALID_CERTIFICATE:
            return "INVALID_CERTIFICATE";
        default:
            return "UNKNOWN";
        }
    }

    /**
     * 有効な署名かチェック.
     * @return 有効な場合は true
     */
    public boolean isValid() {
        // Only VALID counts, so INVALID_SIGNATURE and INVALID_CERTIFICATE both give false.
        return status == ValidationResultStatus.VALID;
    }

    /**
     * 現在の検証ステータスを返却.
     * @return 現在のステータス
     */
    public ValidationResultStatus getStatus() {
        return status;
    }
}
