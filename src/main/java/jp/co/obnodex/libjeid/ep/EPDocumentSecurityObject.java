/*
 * Decodes the document security object, a CMS SignedData wrapped in one outer BER object. decode
 * parses the CMS with Bouncy Castle, checks the content type and hands the raw content bytes to
 * EPSecurityObject. The signer info and the signing certificate are taken from the stored CMS only
 * when asked for, and each must be the single entry of its kind.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Store;

/**
 * Document Security Object.
 */
public class EPDocumentSecurityObject extends EPDataGroup {

  public static final String FID = "011D";
  public static final byte SFID = 29;

  private EPSecurityObject securityObject;
  private CMSTypedData signedContent;
  private CMSSignedData signedData;
  private ASN1Integer version;
  private ASN1Primitive signatureAlgo;

  static {
    // Registers Bouncy Castle as "BC", replacing any earlier registration, so that the certificate
    // converter in getDSC can select it by name.
    Security.removeProvider("BC");
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Construct EF.SOd.
   *
   * @param encoded Encoded EF.SOd.
   * @throws IOException Invalid data structure.
   */
  public EPDocumentSecurityObject(byte[] encoded) throws IOException {
    super(encoded);
    fid = FID;
    sfid = SFID;
    decode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDocumentSecurityObject:\n")
        .append("  Version: " + version + "\n")
        .append("  SignaturehAlgo: " + signatureAlgo + "\n")
        .append("  signedData: " + signedData + "\n")
        .append(securityObject);
    return sb.toString();
  }

  /**
   * EP Security Object.
   *
   * @return EP Security Object.
   */
  public EPSecurityObject getSecurityObject() {
    return securityObject;
  }

  /**
   * CMS of Security Object.
   *
   * @return CMS of Security Object.
   */
  public CMSSignedData getSignedData() {
    return signedData;
  }

  /**
   * SignerInfo.
   *
   * @return SignerInfo.
   * @throws IOException I/O Error.
   */
  public SignerInformation getSignerInfomation() throws IOException {
    SignerInformationStore sis = this.signedData.getSignerInfos();
    // Exactly one signer is required. Zero or several signers raise IOException rather than having
    // one chosen.
    if (sis.size() != 1) {
      throw new IOException(
          "unexpected size of signerInfos: " + sis.size());
    }
    return sis.getSigners().iterator().next();
  }

  /**
   * Document Siging Certificate.
   *
   * @return Document Siging Certificate.
   * @throws IOException I/O Error.
   */
  public X509Certificate getDSC() throws IOException {
    Store<X509CertificateHolder> certs = this.signedData.getCertificates();
    // A null selector matches every certificate in the store, so the size check counts all
    // embedded certificates. For example, a CMS that carries a CSCA certificate as well as the DSC
    // would be rejected.
    Collection<X509CertificateHolder> certCollection = certs.getMatches(null);
    if (certCollection.size() != 1) {
      throw new IOException(
          "unexpected size of certCollection: " + certCollection.size());
    }
    Iterator<X509CertificateHolder> it = certCollection.iterator();
    X509CertificateHolder holder = it.next();
    JcaX509CertificateConverter cc = new JcaX509CertificateConverter();
    // Converts the holder to a JCA certificate through the provider registered in the static
    // block. A conversion failure surfaces as IOException.
    cc.setProvider("BC");
    try {
      return cc.getCertificate(holder);
    } catch (CertificateException e) {
      throw new IOException(e);
    }
  }

  private void decode() throws IOException {
    BERParser p = new BERParser(encoded);
    BERObject obj = p.readObject();
    try {
      // Only the value octets of the outer object are given to CMSSignedData; the wrapper's tag
      // and length are dropped.
      this.signedData = new CMSSignedData(obj.getValue());
    } catch (CMSException e) {
      throw new IOException(e);
    }
    this.signedContent = this.signedData.getSignedContent();
    // The content type is compared as a dotted OID string. Either of the two accepted OIDs lets
    // decoding go on.
    String oid = this.signedContent.getContentType().toString();
    // LDS security object or plain CMS data
    if (!oid.equals("2.23.136.1.1.1")
        && !oid.equals("1.2.840.113549.1.7.1")) {
      throw new IOException("unexpected contentType: " + oid);
    }
    // No signature check happens during decode. The encapsulated content is decoded exactly as it
    // was found in the CMS.
    this.securityObject = new EPSecurityObject(
        (byte[]) this.signedContent.getContent());
  }
}
