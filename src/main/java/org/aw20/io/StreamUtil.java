package org.aw20.io;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

  /**
   * Closes an input or output stream. Null is allowed and errors on close are ignored.
   */
  public static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
      }
    }
  }
}
