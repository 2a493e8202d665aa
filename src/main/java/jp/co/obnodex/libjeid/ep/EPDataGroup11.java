package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 11 of {@link EPFiles}.
 */
public class EPDataGroup11 extends EPDataGroup {

  public static final String FID = "010B";
  public static final byte SFID = 11;

  /**
   * Construct DataGroup 11.
   *
   * @param encoded Encoded DataGroup 11.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup11(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup11:\n");
    return sb.toString();
  }

}
