package org.aw20.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtil {

  /**
   * True when a TCP connection to host:port opens within timeoutMs. The connection is closed again.
   */
  public static boolean isRemotePortAlive(String host, int port, int timeoutMs) {
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, port), timeoutMs);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
