package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 9 of {@link EPFiles}.
 */
public class EPDataGroup9 extends EPDataGroup {

  public static final String FID = "0109";
  public static final byte SFID = 9;

  /**
   * Construct DataGroup 9.
   *
   * @param encoded Encoded DataGroup 9.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup9(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup9:\n");
    return sb.toString();
  }

}
