package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 3 of {@link EPFiles}.
 */
public class EPDataGroup3 extends EPDataGroup {

  public static final String FID = "0103";
  public static final byte SFID = 3;

  /**
   * Construct DataGroup 3.
   *
   * @param encoded Encoded DataGroup 3.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup3(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup3:\n");
    return sb.toString();
  }

}
