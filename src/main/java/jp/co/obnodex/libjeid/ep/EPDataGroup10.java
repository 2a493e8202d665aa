package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 10 of {@link EPFiles}.
 */
public class EPDataGroup10 extends EPDataGroup {

  public static final String FID = "010A";
  public static final byte SFID = 10;

  /**
   * Construct DataGroup 10.
   *
   * @param encoded Encoded DataGroup 10.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup10(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup10:\n");
    return sb.toString();
  }

}
