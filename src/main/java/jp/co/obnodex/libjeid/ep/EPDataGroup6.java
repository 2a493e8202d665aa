package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 6 of {@link EPFiles}.
 */
public class EPDataGroup6 extends EPDataGroup {

  public static final String FID = "0106";
  public static final byte SFID = 6;

  /**
   * Construct DataGroup 6.
   *
   * @param encoded Encoded DataGroup 6.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup6(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup6:\n");
    return sb.toString();
  }

}
