package app.messaging2;

import com.mivevex.androix.util.Promise;

/**
 * Represents a set of keys that have been marked as read.
 *
 * Callers check whether a key is in the set, add keys to it, and can clear it.
 */
public interface ReadMarks {
  /**
   * Both calls resolve asynchronously; isAttachment lets an implementation treat attachment keys
   * differently.
   */
  Promise<Boolean> isRead(String key, boolean isAttachment);
  Promise<Void> markRead(String key, boolean isAttachment);
  void clear();
}
