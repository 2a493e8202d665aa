package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.util.Arrays;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * DataGroup 2 of {@link EPFiles}.
 */
public class EPDataGroup2 extends EPDataGroup {

  public static final String FID = "0102";
  public static final byte SFID = 2;
  private byte[] face;

  /**
   * Construct DataGroup 2.
   *
   * @param encoded Encoded DataGroup 2.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup2(byte[] encoded) throws IOException {
    super(encoded);
    fid = FID;
    sfid = SFID;
    decode();
  }

  /**
   * JPEG formatted face image.
   *
   * @return JPEG formatted face image.
   */
  public byte[] getFaceJpeg() {
    return face;
  }

  /**
   * Walks a fixed nesting without checking tags: the outer object, then its first child, then the
   * second element twice, skipping the first element each time. Any other layout yields wrong
   * bytes or a failure.
   */
  private void decode() throws IOException {
    BERObject obj = new BERParser(encoded).readObject();
    BERParser p = new BERParser(obj.getValue());
    obj = p.readObject();
    p = new BERParser(obj.getValue());
    obj = p.readObject(); // dummy
    obj = p.readObject();
    p = new BERParser(obj.getValue());
    obj = p.readObject(); // dummy
    obj = p.readObject();
    byte[] value = obj.getValue();
    // A fixed 46-byte header is dropped. For example, a 1046-byte value gives a 1000-byte image. A
    // value shorter than 46 bytes throws an unchecked exception.
    face = Arrays.copyOfRange(value, 46, value.length);
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroup2:\n");
    return sb.toString();
  }

}
