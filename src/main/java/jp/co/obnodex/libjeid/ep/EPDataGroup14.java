/*
 * Decodes data group 14 into a set of security info entries. decode unwraps the outer BER object,
 * reads its value as an ASN.1 SET with Bouncy Castle, and passes the re-encoded bytes of each
 * member to EPSecurityInfo. toString then lists the entries with deeper indentation.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;

/**
 * DataGroup 14 of {@link EPFiles}.
 */
public class EPDataGroup14 extends EPDataGroup {

  public static final String FID = "010E";
  public static final byte SFID = 14;
  /**
   * The set is a HashSet, so toString lists the entries in hash order, not in SET order. Whether
   * equal entries collapse depends on EPSecurityInfo's equals and hashCode.
   */
  private Set<EPSecurityInfo> securityInfos;

  /**
   * Construct DataGroup 14.
   *
   * @param encoded Encoded DataGroup 14.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup14(byte[] encoded) throws IOException {
    super(encoded);
    fid = FID;
    sfid = SFID;
    decode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroup14:\n").append("  SecurityInfos:\n");
    Iterator<EPSecurityInfo> it = securityInfos.iterator();
    while (it.hasNext()) {
      EPSecurityInfo securityInfo = it.next();
      // Indents every nested line of an entry under its four-space bullet, e.g. "\n  X" becomes
      // "\n      X".
      sb.append("    "
          + securityInfo.toString().replace("\n  ",  "\n      "));
    }
    return sb.toString();
  }

  /**
   * All EP Security Infomations.
   *
   * @return All EP Security Infomations.
   */
  public Set<EPSecurityInfo> getSecurityInfos() {
    return securityInfos;
  }

  private void decode() throws IOException {
    // The set is created before parsing, so when no ASN.1 set is produced the group still returns
    // an empty collection, not null.
    this.securityInfos = new HashSet<EPSecurityInfo>();
    BERParser p = new BERParser(encoded);
    BERObject obj = p.readObject();
    ASN1Set oset = ASN1Set.getInstance(obj.getValue());
    if (oset == null) {
      return;
    }
    Iterator<ASN1Encodable> it = oset.iterator();
    while (it.hasNext()) {
      ASN1Encodable o = it.next();
      // Any member that is not a SEQUENCE aborts the whole decode with IOException. A partly built
      // set therefore never escapes the constructor.
      if (!(o instanceof ASN1Sequence)) {
        throw new IOException(
            "invalid data found in SecurityInfos: "
                + o.getClass().getSimpleName());
      }
      this.securityInfos
          .add(new EPSecurityInfo(((ASN1Sequence) o).getEncoded()));
    }
  }

}
