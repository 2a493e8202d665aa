package jp.co.obnodex.libjeid.dl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import jp.co.obnodex.libjeid.util.Base64;
import jp.co.obnodex.libjeid.util.Hex;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Signature of {@link DriverLicenseFiles}.
 */
public class DriverLicenseSignature {

  private byte[] encoded;
  private byte[] signature;
  private byte[] serial;
  private String issuer;
  private String subject;
  private byte[] subjectKeyIdentifier;
  private X509Certificate cert;
  private PublicKey pubkey;
  private MessageDigest md;
  private Cipher cipher;

  static {
    // Any provider already registered as "BC" is removed first, because addProvider does nothing
    // when a provider of that name exists. The "BC" lookups below then resolve to this
    // BouncyCastleProvider.
    Security.removeProvider("BC");
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Parsing happens here, so a malformed TLV stream fails construction with IOException. Fields
   * whose tag is absent stay null.
   */
  public DriverLicenseSignature(byte[] encoded) throws IOException {
    this.encoded = encoded;
    decode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("DriverLicenseSignature:\n")
        .append("  電子署名: " + Hex.encode(signature) + "\n")
        .append("  シリアル: " + Hex.encode(serial) + "\n")
        .append("  発行者名: " + issuer + "\n")
        .append("  主体者名: " + subject + "\n")
        .append("  主体者鍵識別子: " + Hex.encode(subjectKeyIdentifier) + "\n");
    return sb.toString();
  }

  protected byte[] getEncoded() {
    return encoded;
  }

  /**
   * Electronic signature.
   *
   * @return Electronic signature.
   */
  public byte[] getSignature() {
    return signature;
  }

  /**
   * Serial number.
   *
   * @return Serial number.
   */
  public byte[] getSerial() {
    return serial;
  }

  /**
   * Issuer name.
   *
   * @return Issuer name.
   */
  public String getIssuer() {
    return issuer;
  }

  /**
   * Subject name.
   *
   * @return Subject name.
   */
  public String getSubject() {
    return subject;
  }

  /**
   * Subject key identifier.
   *
   * @return Subject key identifier.
   */
  public byte[] getSubjectKeyIdentifier() {
    return subjectKeyIdentifier;
  }

  /**
   * Unknown tags are skipped, and a repeated tag overwrites the earlier value.
   */
  private void decode() throws IOException {
    DriverLicenseParser p = new DriverLicenseParser(encoded);
    while (true) {
      DriverLicenseTagObject tlv = p.readObject();
      if (tlv == null) {
        break;
      }
      int tag = tlv.getTag();
      byte[] value = tlv.getValue();
      switch (tag) {
      case 0xb1: // digital signature
        signature = value;
        break;
      case 0xb2: // serial number
        serial = value;
        break;
      case 0xb4: // issuer name
        // The name bytes are decoded with the platform default charset.
        issuer = new String(value);
        break;
      case 0xb5: // subject name
        subject = new String(value);
        break;
      case 0xb6: // subject key identifier
        subjectKeyIdentifier = value;
        break;
      }
    }
  }

  /**
   * Initialize signature verification process.
   *
   * @throws NoSuchAlgorithmException     No such algorithm.
   * @throws CertificateException         Certificate error.
   * @throws NoSuchProviderException      No such provider error.
   * @throws InvalidKeyException          Invalid key error.
   * @throws NoSuchPaddingException       No such padding.
   * @throws IOException                  IO error.
   */
  public void initVerify() throws NoSuchAlgorithmException,
      CertificateException,
      NoSuchProviderException,
      InvalidKeyException,
      NoSuchPaddingException,
      IOException {
    // initVerify must run before update and verify, because md and cipher stay null until then.
    md = MessageDigest.getInstance("SHA256", "BC");
    // The lookup key is the identifier as hex with an empty separator, so the DLCA.certs keys must
    // use that exact form.
    String keyid = Hex.encode(subjectKeyIdentifier, "");
    if (!DLCA.certs.containsKey(keyid)) {
      throw new CertificateException("No Such Certificate: " + Hex.encode(subjectKeyIdentifier));
    }
    InputStream in = new ByteArrayInputStream(Base64.decode(DLCA.certs.get(keyid)));
    CertificateFactory factory = CertificateFactory.getInstance("X.509", "BC");
    this.cert = (X509Certificate) factory.generateCertificate(in);
    this.pubkey = this.cert.getPublicKey();
    // Decrypting with the public key recovers the signed block without its padding. verify
    // compares that block byte for byte with the SHA-256 digest.
    this.cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding", "BC");
    this.cipher.init(Cipher.DECRYPT_MODE, pubkey);
  }

  /**
   * Update signature.
   *
   * @param b Verification data.
   */
  public void update(byte[] b) {
    // All signed bytes must be fed here, in order, before verify.
    md.update(b);
  }

  /**
   * Verify signature.
   *
   * @return {@code true} if successful, {@code false} otherwise.
   * @throws Exception Verification failed.
   */
  public boolean verify() throws Exception {
    // digest() resets md, so a second call compares against the hash of empty input unless the
    // data is fed again.
    return Arrays.equals(cipher.doFinal(getSignature()), md.digest());
  }

  /**
   * Returns null until initVerify has run.
   */
  protected X509Certificate getVerifiedCertificate() {
    return cert;
  }
}
