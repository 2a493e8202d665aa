/*
 * An IOException, so key failures travel with other card errors.
 */
package jp.co.obnodex.libjeid;

import java.io.IOException;

/**
 * 鍵の照合に失敗したことを表す例外.
 */
public class InvalidACKeyException extends IOException {
    public InvalidACKeyException(String message) {
        super(message);
    }
}
