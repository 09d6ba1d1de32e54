/*
 * Holds the answer to one HTTP request: the URL and status code are fixed at construction, while
 * message, headers, content type and body are set afterwards. getHeaderFirstValue searches the
 * header map by name without regard to case, since the map's keys keep whatever spelling they were
 * stored with.
 */
package org.aw20.net;

import java.util.List;
import java.util.Map;

/**
 * The answer to one request: status, headers, content type and, unless it was streamed elsewhere,
 * the body.
 */
public class HttpResult {

  private final String url;
  private final int responseCode;
  private String responseMessage;
  private Map<String, List<String>> headers;
  private String contentType;
  private byte[] body;

  public HttpResult(String url, int responseCode) {
    this.url = url;
    this.responseCode = responseCode;
  }

  /**
   * Header names are matched ignoring case. Returns null when the header is absent.
   */
  public String getHeaderFirstValue(String name) {
    if (headers != null) {
      for (Map.Entry<String, List<String>> e : headers.entrySet()) {
        // equalsIgnoreCase is false for a null key, so such an entry never matches; an entry with
        // a null or empty value list is skipped and the search goes on to a later entry of the
        // same name.
        if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
          return e.getValue().get(0);
        }
      }
    }
    return null;
  }

  public String getUrl() {
    return url;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public String getResponseMessage() {
    return responseMessage;
  }

  public void setResponseMessage(String responseMessage) {
    this.responseMessage = responseMessage;
  }

  public Map<String, List<String>> getHeaders() {
    return headers;
  }

  public void setHeaders(Map<String, List<String>> headers) {
    this.headers = headers;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public byte[] getBody() {
    return body;
  }

  public void setBody(byte[] body) {
    this.body = body;
  }
}
