/*
 * Parses one DER SecurityInfo: a SEQUENCE whose first element is the protocol OID, kept as a
 * dotted string, followed by up to two data elements that stay undecoded.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * SecurityInfo of DataGroup 14: a protocol and its data.
 */
public class EPSecurityInfo {
    private String protocol;
    private ASN1Encodable requiredData;
    private ASN1Encodable optionalData;

    public EPSecurityInfo(byte[] encoded) throws IOException {
        try {
            // Any runtime error from the parse becomes an IOException, for example an empty
            // sequence or a first element that is not an OID.
            ASN1Sequence seq = ASN1Sequence.getInstance(encoded);
            protocol = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
            requiredData = seq.size() > 1 ? seq.getObjectAt(1) : null;
            optionalData = seq.size() > 2 ? seq.getObjectAt(2) : null;
        } catch (RuntimeException e) {
            throw new IOException("invalid SecurityInfo", e);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // RequiredData is always printed, as null when absent; OptionalData is printed only when
        // present.
        sb.append("EPSecurityInfo:\n")
            .append("  Protocol: " + protocol + "\n")
            .append("  RequiredData: " + requiredData + "\n");
        if (optionalData != null) {
            sb.append("  OptionalData: " + optionalData + "\n");
        }
        return sb.toString();
    }
}
