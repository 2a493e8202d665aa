/*
 * Decodes data group 15 into a JCA public key. decode unwraps the outer BER object and uses Bouncy
 * Castle's lightweight key factory only to tell RSA from EC. It then rebuilds the same bytes as an
 * X.509 encoded key through the BC KeyFactory for that algorithm.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * DataGroup 15 of {@link EPFiles}.
 */
public class EPDataGroup15 extends EPDataGroup {

  public static final String FID = "010F";
  public static final byte SFID = 15;
  private PublicKey publicKey;

  static {
    // Registers Bouncy Castle under the name "BC", removing any earlier registration first, so the
    // KeyFactory lookup in decode finds this provider. DriverLicenseSignature and
    // EPDocumentSecurityObject run the same two steps.
    Security.removeProvider("BC");
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * Construct DataGroup 15.
   *
   * @param encoded Encoded DataGroup 15.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup15(byte[] encoded) throws IOException {
    super(encoded);
    fid = FID;
    sfid = SFID;
    decode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroup15:\n").append(this.publicKey);
    return sb.toString();
  }

  /**
   * Public Key.
   *
   * @return Public key.
   */
  public PublicKey getPublicKey() {
    return publicKey;
  }

  private void decode() throws IOException {
    BERParser p = new BERParser(encoded);
    BERObject obj = p.readObject();
    // This local array shadows the inherited encoded field. From here on it holds only the inner
    // value, not the whole group.
    byte encoded[] = obj.getValue();
    AsymmetricKeyParameter bcKey = PublicKeyFactory.createKey(encoded);
    String alg;
    // Any key type other than RSA or EC ends decoding with IOException.
    if (bcKey instanceof RSAKeyParameters) {
      alg = "RSA";
    } else if (bcKey instanceof ECKeyParameters) {
      alg = "EC";
    } else {
      throw new IOException("decode public key failure");
    }
    // The same bytes are parsed twice: once above to detect the key type, and once here into a
    // provider-backed key.
    KeySpec keySpec = new X509EncodedKeySpec(encoded);
    try {
      KeyFactory factory = KeyFactory.getInstance(alg, "BC");
      this.publicKey = factory.generatePublic(keySpec);
    } catch (Exception e) {
      // Provider lookup and key spec errors are wrapped so that the constructor reports only
      // IOException.
      throw new IOException(e);
    }
  }
}
