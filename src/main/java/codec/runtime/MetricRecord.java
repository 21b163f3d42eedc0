/*
 * Carries a fixed name plus mutable start, end, size and count values. Each setter returns the
 * same record so calls can be chained, while the getters are static and take the record as an
 * argument.
 */
package codec.runtime;

/** Holds a named record of numeric values. */
public final class MetricRecord {
  public final String name;
  public long start;
  public long end;
  public long size;
  public int count;

  /**
   * Only the name is set here; the numeric fields stay at zero until their setters run.
   */
  public MetricRecord(String name) {
    this.name = name;
  }

  public static String getName(MetricRecord record) {
    return record.name;
  }

  public final MetricRecord setStart(long start) {
    this.start = start;
    return this;
  }

  public static long getStart(MetricRecord record) {
    return record.start;
  }

  public final MetricRecord setEnd(long end) {
    this.end = end;
    return this;
  }

  public static long getEnd(MetricRecord record) {
    return record.end;
  }

  public final MetricRecord setSize(long size) {
    this.size = size;
    return this;
  }

  public static long getSize(MetricRecord record) {
    return record.size;
  }

  public final MetricRecord setCount(int count) {
    this.count = count;
    return this;
  }

  public static int getCount(MetricRecord record) {
    return record.count;
  }
}
