package org.aw20.amazon;

/**
 * A failure of an S3 call that is worth retrying.
 */
public class S3Exception extends Exception {

  private static final long serialVersionUID = 1L;

  public S3Exception(String message, Throwable cause) {
    super(message, cause);
  }
}
