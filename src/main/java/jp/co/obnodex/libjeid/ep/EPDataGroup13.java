package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * DataGroup 13 of {@link EPFiles}.
 */
public class EPDataGroup13 extends EPDataGroup {

  public static final String FID = "010D";
  public static final byte SFID = 13;

  /**
   * Construct DataGroup 13.
   *
   * @param encoded Encoded DataGroup 13.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup13(byte[] encoded) throws IOException {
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
    sb.append("EPDataGroup13:\n");
    return sb.toString();
  }

}
