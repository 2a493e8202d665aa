package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 7 of {@link EPFiles}.
 */
public class EPDataGroup7 extends EPDataGroup {

  public static final String FID = "0107";
  public static final byte SFID = 7;

  /**
   * Construct DataGroup 7.
   *
   * @param encoded Encoded DataGroup 7.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup7(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup7:\n");
    return sb.toString();
  }

}
