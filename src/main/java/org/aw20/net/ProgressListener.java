package org.aw20.net;

/**
 * Told of each chunk of a body as it is sent or received.
 */
public interface ProgressListener {

  /**
   * @param chunkSize   bytes in this chunk
   * @param totalSoFar  bytes so far, this chunk included
   * @param totalLength the expected total, or -1 when unknown
   */
  public void onChunk(int chunkSize, long totalSoFar, long totalLength);
}
