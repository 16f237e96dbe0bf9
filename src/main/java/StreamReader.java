import java.io.InputStream;

/** ByteReader over a resource stream, with a fixed buffer (4096 bytes from GameHelper.openResource). */
public class StreamReader extends ByteReader {
  public InputStream stream;

  /**
   * Skips a pending skip past the limit, or moves the unread bytes to the start of the buffer, then
   * reads until the buffer is full or the stream ends. On an early end of a skip the position stays
   * past the limit, so the caller's check fails.
   */
  public void refill() {
    if (stream == null)
      return;
    try {
      if (position >= limit) {
        int skip = position - limit;
        while (skip > 0) {
          long n = stream.skip(skip);
          if (n <= 0) {
            // skip can return 0 before the stream has ended, so one byte is read to tell a stall
            // from the end; that byte also counts as skipped.
            if (stream.read() < 0) {
              // The bytes still to skip stay as the position over a limit of 0. For example, 5
              // bytes left gives position 5 and limit 0.
              position = skip;
              limit = 0;
              return;
            }
            n = 1;
          }
          skip -= (int) n;
        }
        position = limit = 0;
      } else if (position > 0) {
        System.arraycopy(data, position, data, 0, limit - position);
        limit -= position;
        position = 0;
      }
      int n;
      while (limit < data.length && (n = stream.read(data, limit, data.length - limit)) > 0)
        limit += n;
    } catch (Exception e) {}
  }

  public void close() {
    try {
      if (stream != null)
        stream.close();
    } catch (Exception e) {}
    // Set to null even when close throws, so a later refill returns at once.
    stream = null;
  }
}
