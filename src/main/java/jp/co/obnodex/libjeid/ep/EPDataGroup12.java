package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 12 of {@link EPFiles}.
 */
public class EPDataGroup12 extends EPDataGroup {

  public static final String FID = "010C";
  public static final byte SFID = 12;

  /**
   * Construct DataGroup 12.
   *
   * @param encoded Encoded DataGroup 12.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup12(byte[] encoded) throws IOException {
    super(encoded);
    fid = FID;
    sfid = SFID;
    decode();
  }

  /**
   * Nothing is decoded. The raw bytes stay available through getEncoded, but this group exposes no
   * parsed fields.
   */
  private void decode() throws IOException {

  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroup12:\n");
    return sb.toString();
  }

}
