/*
 * Wraps the HttpResult of an S3 request and reads the object's status, ETag, type, length,
 * last-modified time and user metadata from its headers. The metadata map is filled once in the
 * constructor; every other getter reads the wrapped result on each call.
 */
package org.aw20.amazon;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.aw20.net.HttpBase;
import org.aw20.net.HttpResult;

/**
 * What an S3 answer says of the object.
 */
public class S3Result {

  private static final String META_PREFIX = "x-amz-meta-";

  private final HttpResult httpResult;
  private final Map<String, String> metaData = new HashMap<String, String>();

  public S3Result(HttpResult httpResult) {
    this.httpResult = httpResult;
    // A null header map leaves the metadata empty.
    if (httpResult.getHeaders() != null) {
      for (Map.Entry<String, List<String>> e : httpResult.getHeaders().entrySet()) {
        // The header map can hold a null key, which becomes "" and so never matches the prefix;
        // names are lower-cased, so X-Amz-Meta-Author is stored under author.
        String name = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT);
        if (name.startsWith(META_PREFIX)) {
          // Only the first value of a header is kept.
          metaData.put(name.substring(META_PREFIX.length()), e.getValue().get(0));
        }
      }
    }
  }

  public int getResponseCode() {
    return httpResult.getResponseCode();
  }

  public String getETag() {
    return httpResult.getHeaderFirstValue("ETag");
  }

  public String getContentType() {
    return httpResult.getContentType();
  }

  /**
   * -1 when the answer gave no length.
   */
  public long getContentLength() {
    String length = httpResult.getHeaderFirstValue(HttpBase.CONTENT_LENGTH);
    // A length that is not a number throws NumberFormatException.
    return length == null ? -1 : Long.parseLong(length);
  }

  public String getLastModified() {
    return httpResult.getHeaderFirstValue("Last-Modified");
  }

  /**
   * The x-amz-meta-* headers, by the lower-case name that follows the prefix.
   */
  public Map<String, String> getMetaData() {
    return metaData;
  }
}
