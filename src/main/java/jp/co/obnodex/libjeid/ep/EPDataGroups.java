package jp.co.obnodex.libjeid.ep;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

/**
 * Collection of DataGroups.
 */
public class EPDataGroups {

  /**
   * Keyed by short FID. Insertion order is kept, so toString and toFiles follow the order in which
   * groups were set. Setting an SFID again replaces the group but keeps its first position.
   */
  private LinkedHashMap<Integer, EPDataGroup> dgs;

  public EPDataGroups() throws IOException {
    this.dgs = new LinkedHashMap<Integer, EPDataGroup>();
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EPDataGroups:\n");
    Iterator<Entry<Integer, EPDataGroup>> it = dgs.entrySet().iterator();
    while (it.hasNext()) {
      sb.append("  "
          + it.next().getValue().getFID()
          + "\n");
    }
    return sb.toString();
  }

  public EPFiles toFiles() {
    EPFiles dgFiles = new EPFiles();
    Iterator<Entry<Integer, EPDataGroup>> it = dgs.entrySet().iterator();
    while (it.hasNext()) {
      EPDataGroup dg = it.next().getValue();
      // The key is the application prefix plus "/" plus the FID. For example, DataGroup 1 becomes
      // "A0000002471001/0101".
      dgFiles.put(
          "A0000002471001/" + dg.getFID(),
          dg.getEncoded());
    }
    return dgFiles;
  }

  public void setDataGroup(EPDataGroup dg) throws IOException {
    // The byte SFID is widened to int. All SFIDs used here, 1 to 30, are positive.
    int key = dg.getShortFID();
    dgs.put(key, dg);
  }

  /**
   * DataGroup.
   *
   * @param sfid Short file id.
   * @return EP DataGroup.
   */
  public EPDataGroup getDataGroup(final int sfid) {
    // Returns null when no group is set for this SFID. The typed getters below cast the result, so
    // a group of another class stored under that SFID throws ClassCastException.
    return dgs.get(sfid);
  }

  /**
   * Get Common Data.
   *
   * @return DataGroup 0.
   */
  public EPCommonData getCommonData() {
    return (EPCommonData) getDataGroup(EPCommonData.SFID);
  }

  /**
   * Get Security Object.
   *
   * @return EF.SOd.
   */
  public EPDocumentSecurityObject getDocumentSecurityObject() {
    return (EPDocumentSecurityObject) getDataGroup(EPDocumentSecurityObject.SFID);
  }

  /**
   * Get Physical Details Page (MRZ) Data.
   *
   * @return DataGroup 1.
   */
  public EPDataGroup1 getDataGroup1() {
    return (EPDataGroup1) getDataGroup(EPDataGroup1.SFID);
  }

  /**
   * Get Face Image Data.
   *
   * @return DataGroup 2.
   */
  public EPDataGroup2 getDataGroup2() {
    return (EPDataGroup2) getDataGroup(EPDataGroup2.SFID);
  }

  /**
   * Get DataGroup 13.
   *
   * @return DataGroup 13.
   */
  public EPDataGroup13 getDataGroup13() {
    return (EPDataGroup13) getDataGroup(EPDataGroup13.SFID);
  }

  /**
   * Get Public Key Data.
   *
   * @return DataGroup 15.
   */
  public EPDataGroup15 getDataGroup15() {
    return (EPDataGroup15) getDataGroup(EPDataGroup15.SFID);
  }
}
