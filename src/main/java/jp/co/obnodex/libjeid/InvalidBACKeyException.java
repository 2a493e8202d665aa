/*
 * Subtype of InvalidACKeyException, so catching that also catches BAC failures.
 */
package jp.co.obnodex.libjeid;

/**
 * BAC の相互認証に失敗したことを表す例外.
 */
public class InvalidBACKeyException extends InvalidACKeyException {
    public InvalidBACKeyException(String message) {
        super(message);
    }
}
