package com.mivevex.fanapp.user.data;

/**
 * Band or label entry attached to a login account. Ordering is by name only, and toString returns
 * the name, so string conversion shows the bare name.
 */
public class CheckLoginBand implements Comparable<CheckLoginBand> {
  private long bandID;
  private String bandName;
  private boolean isLabel;

  public CheckLoginBand() {
  }

  public CheckLoginBand(long bandID, String bandName, boolean isLabel) {
    this.bandID = bandID;
    this.bandName = bandName;
    this.isLabel = isLabel;
  }

  /**
   * Compares bandName with String.compareTo, which is case-sensitive and ignores the ID and label
   * flag.
   */
  public int compareTo(CheckLoginBand account) {
      return bandName.compareTo(account.bandName);
  }

  public long getId() {
    return bandID;
  }

  public String getName() {
    return bandName;
  }

  public boolean isLabel() {
    return isLabel;
  }

  @Override
  public String toString() {
    return getName();
  }
}
