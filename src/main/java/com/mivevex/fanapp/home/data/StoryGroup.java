/*
 * Identifies a feed story group by name, with an optional token, and maps it to and from the feed
 * controller's tabs. Equality, hashing and ordering all use the name alone, so a group with a
 * token matches the same-named shared constant without one. Instances are immutable, and setToken
 * returns a new group. The static helpers compare collections by name, build a key from the sorted
 * names that ignores collection order, and join groups with commas using each group's string form,
 * which includes the token.
 */
package com.mivevex.fanapp.home.data;

import com.mivevex.fanapp.feed.FeedController;
import com.mivevex.shared.data.Token;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class StoryGroup implements Comparable<StoryGroup> {

  /**
   * Source retention only, so the annotation is dropped at compilation and cannot be read at
   * runtime.
   */
  @Retention(RetentionPolicy.SOURCE)
  public static @interface Type {}
  public static final String TYPE_FEATURED = "featured";
  public static final String TYPE_FEED = "feed";
  public static final String TYPE_MESSAGES = "messages";
  private final String mName;
  private final Token mToken;

  /**
   * Shared tokenless groups, one per name constant; fromFeedTab returns these exact instances.
   */
  public static final StoryGroup FEATURED = new StoryGroup(TYPE_FEATURED, null);
  public static final StoryGroup FEED = new StoryGroup(TYPE_FEED, null);
  public static final StoryGroup MESSAGES = new StoryGroup(TYPE_MESSAGES, null);

  public StoryGroup(StoryGroup o) {
    this(o.getName(), o.getToken());
  }

  public StoryGroup(String name,
                    Token token) {
    mName = name;
    mToken = token;
  }

  /**
   * The sizes must match first, then each group in set1 must have a same-named group somewhere in
   * set2; tokens are ignored, so a feed group with a token matches FEED.
   */
  public static boolean contentsEqual(Collection<StoryGroup> set1, Collection<StoryGroup> set2) {
    if (set1.size() != set2.size()) {
      return false;
    }
    for(StoryGroup o1 : set1) {
      boolean found = false;
      for (StoryGroup o2 : set2) {
        if (o2.equalsAllButTime(o1)) {
          found = true;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  private boolean equalsAllButTime(Object other) {
    if (other == null) {
      return false;
    }
    if (!(other instanceof StoryGroup)) {
      return false;
    }
    StoryGroup sg = (StoryGroup) other;
    return sg.mName.equals(mName);
  }

  public static StoryGroup fromFeedTab(FeedController.FeedTab feedTab) {
    switch(feedTab) {
      case FEATURED:
        return StoryGroup.FEATURED;
      case MUSIC_FEED:
        return StoryGroup.FEED;
      case MESSAGES:
        return StoryGroup.MESSAGES;
    }
    throw new IllegalStateException("Failed to convert feed-tab to story-group, unknown feed tab: "+feedTab);
  }

  /** Generate a hashkey for the set of story groups.  This is the hash with
   * the story tokens taken out.
   * @param storyGroups set of story groups
   * @return string hashkey
   */
  public static String getHashkey(Collection<StoryGroup> storyGroups) {
    // Copying into a list and sorting by name makes the key independent of iteration order:
    // {messages, featured} and {featured, messages} both give "featuredmessages", with the names
    // joined and no separator.
    ArrayList<StoryGroup> sgl = new ArrayList<>(storyGroups.size());
    sgl.addAll(storyGroups);
    Collections.sort(sgl);
    StringBuilder sb = new StringBuilder();
    for (StoryGroup sg : sgl) {
      sb.append(sg.toStringSansToken());
    }
    return sb.toString();
  }

  /** Convert list of story groups to a comma-delimited string, where
   * each story group is serialized with {@link StoryGroup#toString()}.
   * @param storyGroups story groups, may be null
   * @return comma-delimited string, empty for null
   */
  public static String toString(Collection<? extends StoryGroup> storyGroups) {
    if (storyGroups == null) {
      return "";
    }
    // Tokens are kept here: a feed group with a token followed by MESSAGES gives "feed:" plus the
    // token's string form, then ",messages", in the collection's own order.
    StringBuilder ret = new StringBuilder();
    Iterator<? extends StoryGroup> iterator = storyGroups.iterator();
    boolean isFirstItem = true;
    while (iterator.hasNext()) {
      if (!isFirstItem) {
        ret.append(",");
      }
      ret.append(iterator.next().toString());
      isFirstItem = false;
    }
    return ret.toString();
  }

  @Override
  public int compareTo(StoryGroup other) {
    // Orders by name in String's natural order, which is the order getHashkey sorts on.
    return mName.compareTo(other.getName());
  }

  /**
   * Delegates to the name-only check, so two groups that differ only in token are equal; this
   * agrees with hashCode, which hashes the same name.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof StoryGroup)) {
      return false;
    }
    return equalsAllButTime(other);
  }

  public boolean canContainFanSuggestions() {
    // Unlike the other name checks, this one ignores case.
    return TYPE_FEED.equalsIgnoreCase(mName);
  }

  public String getName() {
    return mName;
  }

  public Token getToken() {
    return mToken;
  }

  @Override
  public int hashCode() {
    return toStringSansToken().hashCode();
  }

  /**
   * Linear scan that matches names exactly; an empty category list gives false.
   */
  public boolean isInCategory(Collection<StoryGroup> categoryList) {
    for (StoryGroup c : categoryList) {
      if (c.getName().equals(getName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the name and puts the token in a new instance; this group is unchanged.
   */
  public StoryGroup setToken(Token token) {
    return new StoryGroup(mName, token);
  }

  public FeedController.FeedTab toFeedTab() {
    // Inverse of fromFeedTab; a name outside the three constants falls through to the exception.
    switch(mName) {
      case StoryGroup.TYPE_FEATURED:
        return FeedController.FeedTab.FEATURED;
      case StoryGroup.TYPE_FEED:
        return FeedController.FeedTab.MUSIC_FEED;
      case StoryGroup.TYPE_MESSAGES:
        return FeedController.FeedTab.MESSAGES;
    }
    throw new IllegalStateException("Failed to convert story-group to feed-tab, unknown story group name: "+mName);
  }

  @Override
  public String toString() {
    StringBuilder out = new StringBuilder(toStringSansToken());
    if (mToken != null) {
      out.append(":");
      out.append(mToken);
    }
    return out.toString();
  }

  /** Same as {@link #toString()} except omitting the mToken. */
  public String toStringSansToken() {
    StringBuilder out = new StringBuilder(mName);
    return out.toString();
  }

}
