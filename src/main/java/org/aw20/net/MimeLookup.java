package org.aw20.net;

import java.net.URLConnection;

public class MimeLookup {

  public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

  /**
   * The MIME type of the path's extension, from the JDK's table, or application/octet-stream.
   */
  public static String getMimeType(String path) {
    String mimeType = URLConnection.getFileNameMap().getContentTypeFor(path);
    return mimeType != null ? mimeType : DEFAULT_MIME_TYPE;
  }
}
