package jp.co.obnodex.libjeid.ep;

import java.io.IOException;

/**
 * Abstraction of DataGroup of EP.
 */
public abstract class EPDataGroup {

  /**
   * Holds the raw bytes. Each subclass constructor sets fid and sfid and then decodes.
   */
  protected byte[] encoded;
  public String fid;
  public byte sfid;

  /**
   * Construct EPDataGroup.
   *
   * @param encoded Encoded data.
   * @throws IOException Invalid data structure.
   */
  public EPDataGroup(byte[] encoded) throws IOException {
    // Stored as given; getEncoded returns this same array.
    this.encoded = encoded;
  }

  /**
   * Get low-level encoded data.
   *
   * @return Encoded data.
   */
  public byte[] getEncoded() {
    return encoded;
  }

  /**
   * Get file ID.
   *
   * @return File ID.
   */
  public String getFID() {
    return fid;
  }

  /**
   * Get short file ID.
   *
   * @return Short file ID.
   */
  public byte getShortFID() {
    return sfid;
  }

  @Override
  public String toString() {
    return "EPDataGroup:\n";
  }

}
