package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 4 of {@link EPFiles}.
 */
public class EPDataGroup4 extends EPDataGroup {

  public static final String FID = "0104";
  public static final byte SFID = 4;

  /**
   * Construct DataGroup 4.
   *
   * @param encoded Encoded DataGroup 4.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup4(byte[] encoded) throws IOException {
    super(encoded);
    fid = FID;
    sfid = SFID;
    decode();
  }

  private void decode() throws IOException {

  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroup4:\n");
    return sb.toString();
  }

}
