package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 5 of {@link EPFiles}.
 */
public class EPDataGroup5 extends EPDataGroup {

  public static final String FID = "0105";
  public static final byte SFID = 5;

  /**
   * Construct DataGroup 5.
   *
   * @param encoded Encoded DataGroup 5.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup5(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup5:\n");
    return sb.toString();
  }

}
