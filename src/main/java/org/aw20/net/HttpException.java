package org.aw20.net;

import java.io.IOException;

/**
 * Thrown for an answer of 300 or more. The result carries the code and the error body.
 */
public class HttpException extends IOException {

  private static final long serialVersionUID = 1L;

  private final HttpResult httpResult;

  public HttpException(HttpResult httpResult) {
    super(httpResult.getResponseCode() + " " + httpResult.getResponseMessage() + ": " + httpResult.getUrl());
    this.httpResult = httpResult;
  }

  public HttpResult getHttpResult() {
    return httpResult;
  }
}
