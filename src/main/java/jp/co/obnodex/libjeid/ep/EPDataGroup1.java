/*
 * Decodes data group 1 by unwrapping the outer BER object and scanning its children for the one
 * that holds the machine readable zone, which is kept as a string.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;

/**
 * DataGroup 1 of {@link EPFiles}.
 */
public class EPDataGroup1 extends EPDataGroup {

  public static final String FID = "0101";
  public static final byte SFID = 1;
  private String mrz;

  /**
   * Construct DataGroup 1.
   *
   * @param encoded Encoded DataGroup 1.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup1(byte[] encoded) throws IOException {
    super(encoded);
    this.fid = FID;
    this.sfid = SFID;
    decode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroup1:\n")
        .append("  MRZ: " + mrz + "\n");
    return sb.toString();
  }

  /**
   * Machine Readable Zone.
   *
   * @return Machine Readable Zone.
   */
  public String getMRZ() {
    return mrz;
  }

  private void decode() throws IOException {
    // This is the same two-level walk as the common data group: read the outer object, then read
    // its children until the parser returns null.
    BERObject obj = new BERParser(encoded).readObject();
    BERParser p = new BERParser(obj.getValue());
    while (true) {
      obj = p.readObject();
      if (obj == null) {
        break;
      }
      // Only tag 0x1f is kept. If it is absent the MRZ stays null, and if it repeats the last one
      // wins.
      switch (obj.getTag()) {
      case 0x1f:
        mrz = obj.getStringValue();
        break;
      }
    }
  }
}
