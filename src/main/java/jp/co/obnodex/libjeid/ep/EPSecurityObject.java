/*
 * Parses an LDS Security Object with BouncyCastle and prints it: version, digest algorithm OID,
 * and each data group's number with its hash in hex. The hashes are only shown here; nothing
 * compares them with data group contents.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.LDSSecurityObject;

/**
 * LDS Security Object: the hash of each data group, signed in the SOD.
 */
public class EPSecurityObject {
    private LDSSecurityObject lds;

    public EPSecurityObject(byte[] encoded) throws IOException {
        try {
            // Runtime exceptions that getInstance throws on malformed input are rewrapped as
            // IOException.
            lds = LDSSecurityObject.getInstance(encoded);
        } catch (RuntimeException e) {
            throw new IOException("invalid LDSSecurityObject", e);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("EPSecurityObject:\n")
            .append("  Version: " + lds.getVersion() + "\n")
            .append("  HashAlgorithm: " + lds.getDigestAlgorithmIdentifier().getAlgorithm().getId() + "\n");
        for (DataGroupHash h : lds.getDatagroupHash()) {
            sb.append("  DG" + h.getDataGroupNumber() + ": "
                      + Hex.encode(h.getDataGroupHashValue().getOctets(), "") + "\n");
        }
        return sb.toString();
    }
}
