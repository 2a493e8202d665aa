package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 8 of {@link EPFiles}.
 */
public class EPDataGroup8 extends EPDataGroup {

  public static final String FID = "0108";
  public static final byte SFID = 8;

  /**
   * Construct DataGroup 8.
   *
   * @param encoded Encoded DataGroup 8.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup8(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup8:\n");
    return sb.toString();
  }

}
