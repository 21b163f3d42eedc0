package app.feed;

import com.mivevex.fanapp.home.data.StoryGroup;

/**
 * What a story group holds, by the group's name.
 */
public enum StoryGroupType {
  FAN_ACTIVITY(StoryGroup.TYPE_FEED),
  MESSAGE_INBOX(StoryGroup.TYPE_MESSAGES);

  private final String groupName;

  StoryGroupType(String groupName) {
    this.groupName = groupName;
  }

  public static boolean matches(StoryGroup group, StoryGroupType type) {
    return group != null && type.groupName.equals(group.getName());
  }
}
