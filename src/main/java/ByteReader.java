/**
 * Buffered byte source. Unread data is data[position..limit); a position past the limit means the
 * bytes between them are still to be skipped. Readers advance the position first, then check it
 * against the limit and refill. This base class holds a whole record in memory.
 */
public class ByteReader {
  public byte[] data;

  public int position;

  /**
   * Exclusive end of the unread data. The position may lie beyond it while a skip is pending.
   */
  public int limit;

  /** Makes more data available from position on; in memory everything already is. */
  public void refill() {}

  public void close() {}
}
