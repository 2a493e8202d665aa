package jp.co.obnodex.libjeid;

/**
 * BAC の鍵材料. Kenc and Kmac are derived from the key seed with counters 1 and 2.
 */
public abstract class BACKey {

    protected abstract byte[] getKseed();

    protected byte[] getKenc() {
        return BAC.deriveKey(getKseed(), 1);
    }

    protected byte[] getKmac() {
        return BAC.deriveKey(getKseed(), 2);
    }
}
