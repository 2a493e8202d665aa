package jp.co.obnodex.libjeid;

/**
 * 検証のパラメータ.
 */
public class ValidationParameters {
}
