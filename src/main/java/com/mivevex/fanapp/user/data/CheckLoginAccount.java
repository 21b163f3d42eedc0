/*
 * Describes one login candidate: its user, fan and band identities, plus its last login time.
 * Instances are either deserialized or built from a FanInfo. They sort most recent login first and
 * compare equal by userID, and getMetaString renders the username with its band names.
 */
package com.mivevex.fanapp.user.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.StringUtils;

public class CheckLoginAccount implements Comparable<CheckLoginAccount> {
  private String email;
  private long userID;
  private String username;
  private Long fanID;
  private Long lastLoginDate;
  private List<CheckLoginBand> bands;
  private boolean isPrivateFan;
  private boolean twoFactorRequired;

  public CheckLoginAccount() {
  }

  /**
   * Built this way, userID stays 0 and fanID and lastLoginDate stay null, so isFan is false. A
   * band service yields a one-entry band list marked as not a label.
   */
  public CheckLoginAccount(FanInfo fanInfo) {
    username = fanInfo.getUsername();
    email = fanInfo.getPrimaryEmail();
    isPrivateFan = fanInfo.isPrivate();
    FanInfo.BandService bandService = fanInfo.getBandService();
    if (bandService != null) {
      bands = new ArrayList<CheckLoginBand>();
      bands.add(new CheckLoginBand(bandService.getBandID(), bandService.getBandInfo().getName(), false));
    }
  }

  // Most recent login first, then by username
  public int compareTo(CheckLoginAccount account) {
    // Accounts with login times of 200 and 100 give -1 for the 200 one, so it sorts first. An
    // account without a time sorts after any that has one, and both missing or equal times fall
    // back to username order.
    if (lastLoginDate != null && account.lastLoginDate != null) {
      if (lastLoginDate > account.lastLoginDate)
        return -1;
      else if (lastLoginDate < account.lastLoginDate)
        return 1;
      return username.compareTo(account.username);
    } else
      if (lastLoginDate != null)
        return -1;
      else if (account.lastLoginDate != null)
        return 1;
    return username.compareTo(account.username);
  }

  /**
   * Identity is the userID alone, matching hashCode.
   */
  public boolean equals(Object object) {
    return object != null && object instanceof CheckLoginAccount
        && userID == ((CheckLoginAccount)object).userID;
  }

  public List<CheckLoginBand> getBands() {
    return bands;
  }

  public String getEmail() {
    return email;
  }

  public Long getFanId() {
    return fanID;
  }

  public Long getLastLoginDate() {
    return lastLoginDate;
  }

  public String getMetaString() {
    if (bands == null || bands.size() == 0)
      return getUsername();
    else {
      // A set drops duplicate band names, so bands A, A and B list two names. Their order follows
      // HashSet iteration, not the list order.
      Set<String> names = new HashSet<String>();
      for (CheckLoginBand band : bands)
        names.add(band.getName());
      return getUsername() + " (" + StringUtils.join(", ", names) + ")";
    }
  }

  public long getUserID() {
    return userID;
  }

  public String getUsername() {
    return username;
  }

  @Override
  public int hashCode() {
    return Long.valueOf(userID).hashCode();
  }

  /**
   * Null, zero or negative fan IDs all count as not a fan.
   */
  public boolean isFan() {
    return fanID != null && fanID > 0;
  }

  public boolean isPrivateFan() {
    return isPrivateFan;
  }

  public boolean isTwoFactorRequired() {
    return twoFactorRequired;
  }
}
