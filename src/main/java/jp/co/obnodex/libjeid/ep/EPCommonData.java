/*
 * Decodes the common data group: the outer BER object is unwrapped, then each child object inside
 * it is read in turn, and three tagged children are kept as the LDS version, the Unicode version
 * and the raw tag list. The constructor stores the bytes through the superclass, sets the file IDs
 * and then calls decode, so the fields are filled once, during construction.
 */
package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

import jp.co.obnodex.libjeid.priv.asn1.BERObject;
import jp.co.obnodex.libjeid.priv.asn1.BERParser;
import jp.co.obnodex.libjeid.util.Hex;

/**
 * DataGroup 0 Common Data of {@link EPFiles}.
 */
public class EPCommonData extends EPDataGroup {

  public static final String FID = "011E";
  public static final byte SFID = 30;
  private String ldsVersion;
  private String unicodeVersion;
  private byte[] tagList;

  /**
   * Construct DataGroup 0.
   *
   * @param encoded Encoded DataGroup 0.
   * @throws IOException Invalid data structure.
   */
  public EPCommonData(byte[] encoded) throws IOException {
    super(encoded);
    this.fid = FID;
    this.sfid = SFID;
    decode();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPCommonData:\n")
        .append("  LDS Version: " + ldsVersion + "\n")
        .append("  Unicode Version: " + unicodeVersion + "\n")
        .append("  Tag List: " + Hex.encode(tagList) + "\n");
    return sb.toString();
  }

  /**
   * LDS Version.
   *
   * @return LDS Version.
   */
  public String getLDSVersion() {
    return ldsVersion;
  }

  /**
   * Unicode Version.
   *
   * @return Unicode Version.
   */
  public String getUnicodeVersion() {
    return unicodeVersion;
  }

  /**
   * Tag list.
   *
   * @return Tag list.
   */
  public byte[] getTagList() {
    return tagList;
  }

  private void decode() throws IOException {
    // Only the first top-level object is read, and any bytes after it are ignored. Its value is
    // then parsed again as a run of child objects.
    BERObject obj = new BERParser(encoded).readObject();
    BERParser p = new BERParser(obj.getValue());
    // The loop ends when the parser returns null. Children with other tags are skipped. A repeated
    // tag overwrites the earlier value, so the last one wins, and a tag never seen leaves its
    // field null.
    while (true) {
      obj = p.readObject();
      if (obj == null) {
        break;
      }
      switch (obj.getTag()) {
      case 0x01:
        ldsVersion = obj.getStringValue();
        break;
      case 0x36:
        unicodeVersion = obj.getStringValue();
        break;
      case 0x1c:
        tagList = obj.getValue();
        break;
      }
    }
  }
}
