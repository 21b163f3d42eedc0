package app.messaging2;

import com.mivevex.androix.util.Promise;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * In memory implementation of the ReadMarks interface.
 */
public class MemoryReadMarks implements ReadMarks {

  /**
   * Sorted, thread-safe set; duplicate keys are stored once, and ConcurrentSkipListSet rejects a
   * null key with a NullPointerException.
   */
  public final ConcurrentSkipListSet<String> readKeys = new ConcurrentSkipListSet<>();

  @Override
  public Promise<Boolean> isRead(String key, boolean isAttachment) {
    // An unmarked key resolves to false, whether or not it is an attachment key.
    return readKeys.contains(key)
        ? new Promise<Boolean>().resolve(true)
        : new Promise<Boolean>().resolve(false);
  }

  @Override
  public Promise<Void> markRead(String key, boolean isAttachment)
  {
    // isAttachment is ignored here; marking an already-read key changes nothing.
    readKeys.add(key);
    return new Promise<Void>().resolve(null);
  }

  @Override
  public void clear() {
    readKeys.clear();
  }
}
