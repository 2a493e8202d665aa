package jp.co.obnodex.libjeid;

/**
 * カードの種類.
 */
public enum CardType {
    /** 在留カード */
    RC,
    /** 旅券 */
    EP,
    /** 運転免許証 */
    DL,
    /** 不明 */
    UNKNOWN
}
