package org.aw20.net;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * GET request that either connects by host name or tries each IP in ipList in turn. The body can
 * go to an OutputStream with progress callbacks.
 */
public class HttpGet extends HttpBase {

  /**
   * When set, the body is written here instead of into HttpResult, and this stream is closed after
   * the read.
   */
  private OutputStream outputStreamResult;
  private ProgressListener listener;

  public HttpGet(String _url) {
    super(_url);
    setMethodName("GET");
  }

  public HttpGet(String _url, String[] _iplist) {
    this(_url, _iplist, false);
  }

  public HttpGet(String _url, String[] _iplist, boolean _treatNon200AsError) {
    super(_url, _iplist, _treatNon200AsError);
    setMethodName("GET");
  }

  public void setOutputStream(OutputStream outputStream) {
    this.outputStreamResult = outputStream;
  }

  public void setProgressListener(ProgressListener progressListener) {
    listener = progressListener;
  }

  /**
   * Send an HTTPGet request to the server with access to all variables
   *
   * @param url
   * @return HttpResult bean
   */
  public static HttpResult doGet(String url) throws IOException, HttpException {
    // -1 means no timeout given, so setupConnection keeps its defaults.
    return doGet(null, url, null, null, null, null, -1);
  }

  public static HttpResult doGet(String[] iplist, String url) throws IOException, HttpException {
    return doGet(iplist,url, null, null, null, null, -1);
  }

  /**
   * Send an HTTPGet request to the server with access to all variables
   *
   * @param url
   * @param uriParams
   *          Query parameters to pass to the URI
   * @return HttpResult bean
   */
  public static HttpResult doGet(String url, Map<String, String> uriParams) throws IOException, HttpException {
    return doGet(null,url, null, uriParams, null, null, -1);
  }

  public static HttpResult doGet(String[] iplist, String url, Map<String, String> uriParams) throws IOException, HttpException {
    return doGet(iplist,url, null, uriParams, null, null, -1);
  }

  /**
   * Send an HTTPGet request to the server with access to all variables
   *
   * @param url
   * @param requestHeaders
   *          A map of additional HTTP headers to be sent via an HTTP
   *          connection
   * @param uriParams
   * @return HttpResult bean
   */
  public static HttpResult doGet(String url, Map<String, String> requestHeaders,
                                 Map<String, String> uriParams) throws IOException, HttpException {
    return doGet(null, url, requestHeaders, uriParams, null, null, -1);
  }

  public static HttpResult doGet(String[] iplist, String url, Map<String, String> requestHeaders,
                                 Map<String, String> uriParams) throws IOException, HttpException {
    return doGet(iplist, url, requestHeaders, uriParams, null, null, -1);
  }

  /**
   * Send an HTTPGet request to the server with access to all variables
   *
   * @param endPoint
   * @param requestHeaders
   *          A map of additional HTTP headers to be sent via an HTTP
   *          connection
   * @param uriParams
   * @param username
   * @param password
   * @param timeoutMilliseconds
   * @return HttpResult bean
   */
  public static HttpResult doGet(String endPoint, Map<String, String> requestHeaders,
                                 Map<String, String> uriParams, String username, String password,
                   int timeoutMilliseconds) throws IOException, HttpException {
    return doGet(null, endPoint, requestHeaders, uriParams, username, password, timeoutMilliseconds);
  }

  /**
   * Send an HTTPGet request to the server with access to all variables
   *
   * @param iplist
   * @param endPoint
   * @param requestHeaders
   *          A map of additional HTTP headers to be sent via an HTTP
   *          connection
   * @param uriParams
   * @param username
   * @param password
   * @param timeoutMilliseconds
   * @return HttpResult bean
   */
  public static HttpResult doGet(String[] iplist, String endPoint, Map<String, String> requestHeaders,
                                 Map<String, String> uriParams, String username, String password,
                                 int timeoutMilliseconds) throws IOException, HttpException {
    // Both paths leave treatNon200AsError false.
    HttpGet httpGet = null;
    if(iplist == null) {
      httpGet = new HttpGet(endPoint);
    } else {
      httpGet = new HttpGet(endPoint, iplist);
    }
    httpGet.setRequestHeaders(requestHeaders);
    httpGet.setUriParams(uriParams);
    httpGet.setAuthentication(username, password);
    // Only the read timeout is set. The connect timeout stays at the 30 s default.
    httpGet.setTimeoutMilliseconds(timeoutMilliseconds);
    return httpGet.execute();
  }

  @Override
  public HttpResult execute() throws IOException {
    // Calculate the URL with any parameters, without changing the url field
    URL endPoint = new URL(getUrlWithParams());

    // Check for authentication
    String userInfo = endPoint.getUserInfo();
    // User info in the URL overrides setAuthentication. The password is everything after the first
    // ':', and empty when there is no ':'.
    if (userInfo != null && userInfo.length() > 0) {
      int colon = userInfo.indexOf(":");
      usernameField = (colon == -1) ? userInfo : userInfo.substring(0, colon);
      passwordField = (colon == -1) ? "" : userInfo.substring(colon + 1);
    }

    // Execute the GET request
    if (ipList == null) {
      // Traditional method
      HttpURLConnection con = getConnection(endPoint);
      con.setRequestMethod(methodNameField);
      setupConnection(con, this.requestHeadersField, endPoint.getHost(), null,
                      this.usernameField, this.passwordField,
                      this.connectTimeoutMillisecondsField, this.readTimeoutMillisecondsField);
      // The only attempt is the last try, so a code of 300 or more is thrown.
      return readResult(endPoint.toString(), con, true, this.outputStreamResult, this.listener, null, true);
    } else {
      // Round robin each IP

      // Step 1 - Define a timeout for each IP and the port we need to use
      int timeout = 2000;
      // The read timeout doubles as the liveness-probe timeout, which is 2000 ms otherwise.
      if (readTimeoutMillisecondsField > 0) {
        timeout = readTimeoutMillisecondsField;
      }
      // Uses the explicit port, or else the scheme's default (80 for http, 443 for https).
      int port = endPoint.getPort() > 0 ? endPoint.getPort() : endPoint.getDefaultPort();

      // Step 2 - Cycle the given IPs starting at a random point in the list (selected by System.currentTimeMillis mod 'ipList.length')
      StringBuilder ipAttempts = null;
      // The start rotates with the clock. With 3 addresses and a millisecond count of 1001, it
      // starts at 2 and goes 2, 0, 1. An empty ipList makes this modulo throw ArithmeticException.
      int startIndex = (int) (System.currentTimeMillis() % ipList.length);
      boolean success = true;
      int idx;
      HttpURLConnection con = null;
      URL ipUrl;
      HttpResult result;
      boolean lastTry = false;
      for (int x = 0; x < ipList.length; x++) {
    	// Only the final address is attempted with lastTry true, so readResult throws there for
    	// codes of 300 or more.
    	lastTry = x==(ipList.length-1);
        // Wraps around. With startIndex 2 and x 1, idx is 3 and becomes 0.
        idx = x + startIndex;
        if (idx >= ipList.length) {
          idx -= ipList.length;
        }
        success = true;
        try {
          // Step 3: Ensure the server is alive
          if (SocketUtil.isRemotePortAlive(ipList[idx], port, timeout)) {
            // Step 4: Format the correct URL and call the server
            ipUrl = replaceHostWithIP(endPoint, ipList[idx]);
        	// The hostname verifier from getConnection checks the certificate against the original
        	// host, not the address.
        	con = getConnection(ipUrl);
        	con.setRequestMethod(methodNameField);
            // The host header is the original host name, not the IP.
            setupConnection(con, this.requestHeadersField, endPoint.getHost(), null,
                            this.usernameField, this.passwordField,
                            this.connectTimeoutMillisecondsField, this.readTimeoutMillisecondsField);
        	// The result records the original URL, not the IP URL.
        	result = readResult(endPoint.toString(), con, true, this.outputStreamResult, this.listener, null, lastTry);
        	// Step 5: Stop cycling when success has been encountered or we're on the last IP
            if ((result.getResponseCode() >= 200 && result.getResponseCode() < 300) || x >= ipList.length - 1) {
        	  // Returns on a 2xx, or on whatever the last address answered.
        	  return result;
        	}
        	// Step 6: If we're treating non 200 as failure then treat it as failure
            if (treatNon200AsError) {
              success = false;
            } else {
              // Moves to the next address without recording this one as failed.
              continue;
            }
          } else {
            // An address whose port did not answer is recorded as failed and skipped.
            success = false;
          }
        } catch ( ConnectException ce) {
          /* Exception caught on socket connect, failure is detected by false value for success */
          success = false;
        }
        // Step 7: Track the failed IP / Ports
        if (!success) {
          if (ipAttempts == null) {
            ipAttempts = new StringBuilder();
          }
          // Each failure is appended as "ip:port; " for the final error message.
          ipAttempts.append(ipList[idx]).append(":").append(port).append("; ");
        }
      }
      
      // Step 8: All IPs have failed so throw an IOException with the list of IP addresses and ports attempted.
      throw new IOException("Failed to create connection to: " + (ipAttempts != null ? ipAttempts.toString() : ""));
    }
  }

}
