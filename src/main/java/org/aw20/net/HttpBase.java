package org.aw20.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.aw20.io.StreamUtil;
import org.aw20.util.StringUtil;

/**
 * Base for HTTP requests built on HttpURLConnection. It holds the target URL, an optional list of
 * IP addresses, headers, query parameters, credentials and timeouts. Subclasses implement
 * execute() on top of setupConnection and readResult.
 */
public abstract class HttpBase {
  static {
    // This lets the "host" header set in setupConnection reach the wire. It is a JVM-wide
    // property, so it applies to every HttpURLConnection in the process, not only to these
    // requests.
    System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
  }

  protected String url;
  /**
   * Null means connect by host name. Otherwise subclasses connect to these addresses in turn and
   * keep sending the original host name.
   */
  protected String[] ipList = null;

  /**
   * When set, a response of 300 or more is returned rather than thrown, except on the last try, so
   * the caller can move on to the next address.
   */
  protected boolean treatNon200AsError;

  protected Map<String, String> requestHeadersField;
  protected Map<String, String> uriParamsField;
  protected String usernameField;
  protected String passwordField;

  /**
   * Zero or negative means unset, and setupConnection then keeps its defaults.
   */
  protected int readTimeoutMillisecondsField;
  protected int connectTimeoutMillisecondsField;

  protected String methodNameField;

  public static final String CONTENT_LENGTH = "Content-Length";
  /**
   * 30000 ms. setupConnection uses it as the connect timeout unless a positive one is given.
   */
  public static final int DEFAULT_READ_TIMEOUT = 1000 * 30;

  /**
   * The client should continue with its request. This interim response is
   * used to inform the client that the initial part of the request has
   * been received and has not yet been rejected by the server.
   */
  public static final int HTTP_CONTINUE = 100;

  /**
   * The server has agreed to upgrade to the protocol the client has asked
   */
  public static final int HTTP_SWITCHING_PROTOCOLS = 101;

  /**
   * The server has received and is processing the request, but no response
   * is available yet.
   */
  public static final int HTTP_PROCESSING = 102;

  /**
   * The request succeeded. The information returned with the response is
   * dependent on the method used in the request, as follows:
   * <ul>
   * <li>GET an entity corresponding to the requested resource is sent in
   * the response;
   * <li>HEAD no entity-body is sent in the response
   * <li>POST an entity describing or containing the result of the action;
   */
  public static final int HTTP_OK = 200;

  /**
   * The request has been fulfilled and resulted in a new resource being
   * created.
   */
  public static final int HTTP_CREATED = 201;

  /**
   * The request has been accepted for processing, but the processing has
   * not been completed.
   */
  public static final int HTTP_ACCEPTED = 202;

  /**
   * The returned meta information in the entity-header is not the final
   * set as available from the origin server, but is gathered from a local
   * or a third-party copy. The set presented MAY be a subset or superset
   * of the original version.
   */
  public static final int HTTP_NON_AUTHORITATIVE = 203;

  /**
   * The server has fulfilled the request, but there is no new information
   * to send back.
   */
  public static final int HTTP_NO_CONTENT = 204;

  /**
   * The server has fulfilled the request and the user agent SHOULD reset
   * the document view which caused the request to be sent.
   */
  public static final int HTTP_RESET_CONTENT = 205;

  /**
   * The server has fulfilled the partial GET request for the resource
   */
  public static final int HTTP_PARTIAL_CONTENT = 206;

  /**
   * The response is a status code represented as an XML response message
   */
  public static final int HTTP_MULTI_STATUS = 207;


  /**
   * The client has asked for a resource using GET Methos and the server
   * has returned a list of possible resources.
   */
  public static final int HTTP_MULTIPLE_CHOICES = 300;

  /**
   * The requested resource has been assigned a new permanent URI and any
   * future references to this resource SHOULD use one of the returned URIs.
   */
  public static final int HTTP_MOVED_PERMANENTLY = 301;

  /**
   * The requested resource resides temporarily under a different URI.
   */
  public static final int HTTP_MOVED_TEMPORARILY = 302;

  /**
   * The response to the request can be found under a different URI and
   * SHOULD be retrieved using a GET method on that resource.
   * This method exists primarily to allow the output of a POST-activated
   * script to redirect the user agent to a selected resource.
   */
  public static final int HTTP_SEE_OTHER = 303;

  /**
   * The requested resource has not been modified. In such case there is
   * no need to retransmit the resource since the client still has a
   * previously-downloaded copy.
   */
  public static final int HTTP_NOT_MODIFIED = 304;

  /**
   * The requested resource MUST be accessed through the proxy given by
   * the Location field.
   */
  public static final int HTTP_USE_PROXY = 305;

  /**
   * The requested resource resides temporarily under a different URI.
   * Since the redirection might be altered on occasion, the client SHOULD
   * continue to use the Request-URI for future
   */
  public static final int HTTP_TEMPORARY_REDIRECT = 307;


  /**
   * The request had bad syntax or was inherently impossible to be
   * satisfied.
   */
  public static final int HTTP_BAD_REQUEST = 400;

  /**
   * The parameter to this message gives a specification of authorization
   * schemes which are acceptable. The client should retry the request
   * with a suitable Authorization header.
   */
  public static final int HTTP_UNAUTHORIZED = 401;

  /**
   * Payment is required to access the requested resource.
   */
  public static final int HTTP_PAYMENT_REQUIRED = 402;

  /**
   * The request is for something forbidden. Authorization will not help.
   */
  public static final int HTTP_FORBIDDEN = 403;

  /**
   * The server has not found anything matching the Request-URI. No
   * indication is given of whether the condition is temporary or
   * permanent.
   */
  public static final int HTTP_NOT_FOUND = 404;

  /**
   * The method specified in the Request-Line is not allowed for the
   * resource identified by the Request-URI. The response MUST include an
   * Allow header containing a list of valid methods for the requested
   * resource.
   */
  public static final int HTTP_METHOD_NOT_ALLOWED = 405;

  /**
   * The resource identified by the request is only capable of generating
   * response entities which have content characteristics not acceptable
   * according to the accept headers sent in the request.
   */
  public static final int HTTP_NOT_ACCEPTABLE = 406;

  /**
   * The client MUST first authenticate itself with the proxy.
   */
  public static final int HTTP_PROXY_AUTHENTICATION_REQUIRED = 407;

  /**
   * The client did not produce a request within the time that the server
   * was prepared to wait.
   */
  public static final int HTTP_REQUEST_TIME_OUT = 408;

  /**
   * The request could not be completed due to a conflict with the current
   * state of the resource
   */
  public static final int HTTP_CONFLICT = 409;

  /**
   * The requested resource is no longer available at the server and no
   * forwarding address is known.
   */
  public static final int HTTP_GONE = 410;

  /**
   * The server refuses to accept the request without a defined
   * Content-Length.
   */
  public static final int HTTP_LENGTH_REQUIRED = 411;

  /**
   * The precondition given in one or more of the request-header fields
   * evaluated to false when it was tested on the server.
   */
  public static final int HTTP_PRECONDITION_FAILED = 412;

  /**
   * The server is refusing to process a request because the request
   * entity is larger than the server is willing or able to process.
   */
  public static final int HTTP_REQUEST_ENTITY_TOO_LARGE = 413;

  /**
   * The server is refusing to service the request because the
   * Request-URI is longer than the server is willing to interpret.
   */
  public static final int HTTP_REQUEST_URI_TOO_LARGE = 414;

  /**
   * The server is refusing to service the request because the entity of
   * the request is in a format not supported by the requested resource
   * for the requested method.
   */
  public static final int HTTP_UNSUPPORTED_MEDIA_TYPE = 415;

  /**
   * A server should return a response with this status code if a request
   * included a Range request-header field, and none of the range-specifier
   * values in this field overlap the current extent of the selected
   * resource, and the request did not include an If-Range request-header
   * field.
   */
  public static final int HTTP_RANGE_NOT_SATISFIABLE = 416;

  /**
   * The expectation given in an Expect may not be met or the server is
   * a proxy and the next-hop server does not support HTTP/1.1
   */
  public static final int HTTP_EXPECTATION_FAILED = 417;

  /**
   * WebDAV request formed correctly, but unable to process contained instructions.
   */
  public static final int HTTP_UNPROCESSABLE_ENTITY = 422;

  /**
   * Locked (WebDAV)
   */
  public static final int HTTP_LOCKED = 423;

  /**
   * Failed Dependency (WebDAV)
   */
  public static final int HTTP_FAILED_DEPENDENCY = 424;

  /**
   * The server refuses to perform the request using the current protocol
   * but might be willing to do so after the client upgrades to a different protocol.
   * The server sends an Upgrade header in a 426 response to indicate the required protocol(s).
   */
  public static final int HTTP_UPGRADE_REQUIRED = 426;

  /**
   * The server encountered an unexpected condition which prevented it
   * from fulfilling the request.
   */
  public static final int HTTP_INTERNAL_SERVER_ERROR = 500;

  /**
   * The server does not support the functionality required to fulfill
   * the request.
   */
  public static final int HTTP_NOT_IMPLEMENTED = 501;
  /**
   * The server is acting as a gateway or proxy and received an invalid
   * response from the upstream server it accessed in attempting to
   * fulfill the request.
   */
  public static final int HTTP_BAD_GATEWAY = 502;

  /**
   * The server is currently unable to handle the request due to a
   * temporary overloading or maintenance of the server.
   */
  public static final int HTTP_SERVICE_UNAVAILABLE = 503;

  /**
   * The server is acting as a gateway or proxy and did not receive a
   * timely response from the upstream server specified by the URI (e.g.
   * HTTP, FTP, LDAP) or some other auxiliary server (e.g. DNS) it needed
   * to access in attempting to complete the request.
   */
  public static final int HTTP_GATEWAY_TIME_OUT = 504;

  /**
   * The server does not support, or refuses to support, the HTTP protocol
   * version that was used in the request message.
   */
  public static final int HTTP_VERSION_NOT_SUPPORTED = 505;

  /**
   * Variant Also Negotiates
   */
  public static final int HTTP_VARIANT_ALSO_VARIES = 506;

  /**
   * The method could not be performed on the resource because the server is unable to store
   * the representation needed to successfully complete the request.
   */
  public static final int HTTP_INSUFFICIENT_STORAGE = 507;

  /**
   * Not Extended
   */
  public static final int HTTP_NOT_EXTENDED = 510;

  /**
   * No IP list, and treatNon200AsError stays false.
   */
  protected HttpBase(String _url) {
    url = _url;
  }

  protected HttpBase(String _url, String[] _iplist) {
    this(_url, _iplist, false);
  }

  protected HttpBase(String _url, String[] _iplist, boolean _treatNon200AsError) {
    url = _url;
    ipList = _iplist;
    treatNon200AsError = _treatNon200AsError;
  }

  protected void setMethodName(String methodName) {
    methodNameField = methodName;
  }

  /**
   * 64 output characters, indexed by a 6-bit value from 0 to 63.
   */
  private static byte[] cvtTable = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
      'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
      'W', 'X', 'Y', 'Z', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
      'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x',
      'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'};

  /**
   * Executes the request
   *
   * @return the HttpResult of the request
   * @throws IOException
   */
  public abstract HttpResult execute() throws IOException;

  /**
   * Builds the Basic credential from "name:passwd". Null arguments are treated as empty.
   */
  public static String encode(String name, String passwd) {
    int chunk = 0;
    if (name == null) {
      name = "";
    }
    if (passwd == null) {
      passwd = "";
    }
    if (name == "" && passwd == "") {
      return "";
    }
    // getBytes() uses the platform default charset, so non-ASCII credentials depend on the JVM's
    // setting.
    byte[] input = (name + ":" + passwd).getBytes();
    // Sized for one group more than needed when the length is a multiple of 3. For 6 bytes it
    // allocates 12, writes 8 and leaves 4 zero bytes for trim() to drop. For 5 bytes it allocates
    // 8 and writes 8.
    byte[] output = new byte[((input.length / 3) + 1) * 4];
    int ridx = 0;
    // Each pass packs up to 3 bytes into a 24-bit chunk and emits 4 characters, padding with '='
    // when fewer than 3 bytes remain.
    for (int i = 0; i < input.length; i += 3) {
      int left = input.length - i;
      if (left > 2) { // 3 to go
        // The & 0xff stops negative bytes from sign-extending into the higher bits of the chunk.
        chunk = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8) | (input[i + 2] & 0xff);
        // The masks select bits 23-18, 17-12, 11-6 and 5-0 in turn.
        output[ridx++] = cvtTable[(chunk & 0x00fc0000) >> 18];
        output[ridx++] = cvtTable[(chunk & 0x0003f000) >> 12];
        output[ridx++] = cvtTable[(chunk & 0x00000fc0) >> 6];
        output[ridx++] = cvtTable[(chunk & 0x0000003f)];
      } else if (left == 2) { // 2 to go
        // The missing third byte counts as zero, so the third character carries only 4 real bits.
        chunk = ((input[i] & 0xff) << 16) | ((input[i + 1] & 0xff) << 8);
        output[ridx++] = cvtTable[(chunk & 0x00fc0000) >> 18];
        output[ridx++] = cvtTable[(chunk & 0x0003f000) >> 12];
        output[ridx++] = cvtTable[(chunk & 0x00000fc0) >> 6];
        output[ridx++] = '=';
      } else { // 1 to go
        // With one byte left, only 12 bits are emitted and two '=' follow.
        chunk = ((input[i] & 0xff) << 16);
        output[ridx++] = cvtTable[(chunk & 0x00fc0000) >> 18];
        output[ridx++] = cvtTable[(chunk & 0x0003f000) >> 12];
        output[ridx++] = '=';
        output[ridx++] = '=';
      }
    }
    // trim() removes the trailing zero bytes left by the oversized buffer. Every emitted character
    // is above a space, so none of them is cut.
    return new String(output).trim();
  }

  public static URL makeGetUrl(String host, String uri, Map<String, String> uriParams) throws UnsupportedEncodingException, MalformedURLException {
    StringBuilder sb = new StringBuilder(512);
    if (!host.startsWith("http://") && !host.startsWith("https://")) {
      sb.append("http://");
    }
    sb.append(host);
    if (uri == null) {
      uri = "";
    }
    if (!uri.startsWith("/")) {
      sb.append("/");
    }
    sb.append(uri);
    String params = makeGetParams(uriParams);
    if (!params.equals("")) {
      sb.append("?").append(params);
    }
    return new URL(sb.toString());
  }

  /**
   * Creates a string of URL encoded parameters from the input Map
   *
   * @param uriParams
   * @return a string of URL encoded parameters
   * @throws UnsupportedEncodingException
   */
  public static String makeGetParams(Map<String, String> uriParams) throws UnsupportedEncodingException {
    // Keys are appended as given, and only values are URL-encoded. Pairs follow the map's
    // iteration order. A null or empty map gives "".
    StringBuilder sb = new StringBuilder(512);
    if (uriParams != null && uriParams.size() > 0) {
      Iterator<String> it = uriParams.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        String val = uriParams.get(key);
        sb.append(key).append("=");
        // Some servers do no like '+' instead of '%20' for spaces
        // Other servers do not like the asterix so we encode that too
        // Other servers do not like '~'
        sb.append(URLEncoder.encode(val, "utf-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~"));
        sb.append("&");
      }
      // Drops the final '&'. At least one pair was appended, so the builder is never empty here.
      sb.setLength(sb.length() - 1);
      return sb.toString();
    } else {
      return "";
    }
  }

  /**
   * Calculate the correct formatted GET request URL inluding parameters
   *
   * @return the URL with its parameters
   */
  public String getUrlWithParams() throws UnsupportedEncodingException {
    // The url field is left as it is, so each call appends the parameters once.
    if (uriParamsField == null || uriParamsField.size() == 0) {
      return url;
    }
    String params = makeGetParams(uriParamsField);
    if (params.length() == 0) {
      return url;
    }
    // See if the server URL already has URL params
    if (url.indexOf("?") == -1) {
      return url + "?" + params;
    } else {
      return url + "&" + params;
    }
  }

  /**
   * When an IP list is used over HTTPS, the connection targets an address rather than the host.
   * Certificates are then checked against the host of this.url, not the host in the url argument.
   */
  protected HttpURLConnection getConnection(URL url) throws IOException {
    HttpURLConnection con = (HttpURLConnection) url.openConnection();

    if (ipList != null && con instanceof HttpsURLConnection) {
      // Connections made by IP address are checked against the host name of the endpoint
      final String expectedHost = new URL(this.url).getHost();
      ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
        public boolean verify(String urlHostName, SSLSession session) {
          return certificateMatchesHost(session, expectedHost);
        }
      });
    }

    return con;
  }

  /**
   * Accepts the certificate only if a DNS subject alternative name of the leaf certificate matches
   * host. A certificate without such names, a missing peer or a parse failure gives false.
   */
  private static boolean certificateMatchesHost(SSLSession session, String host) {
    if (host == null || host.length() == 0) {
      return false;
    }
    try {
      Certificate[] certs = session.getPeerCertificates();
      if (certs == null || certs.length == 0 || !(certs[0] instanceof X509Certificate)) {
        return false;
      }
      Collection<List<?>> names = ((X509Certificate) certs[0]).getSubjectAlternativeNames();
      if (names == null) {
        return false;
      }
      // Locale.ROOT keeps the lower-casing independent of the default locale.
      String h = host.toLowerCase(Locale.ROOT);
      for (List<?> n : names) {
        // Each entry is [type, value]. Type 2 is a DNS name, and other types are skipped.
        if (n == null || n.size() < 2 || !Integer.valueOf(2).equals(n.get(0))) {
          continue;
        }
        String dns = String.valueOf(n.get(1)).toLowerCase(Locale.ROOT);
        if (dns.equals(h)) {
          return true;
        }
        // A wildcard covers exactly one leading label. "a.b.com" matches "*.b.com", but "b.com"
        // and "x.a.b.com" do not.
        if (dns.startsWith("*.")) {
          int dot = h.indexOf('.');
          // dot > 0 rejects hosts with no dot or with a leading dot.
          if (dot > 0 && h.substring(dot).equals(dns.substring(1))) {
            return true;
          }
        }
      }
    } catch (SSLPeerUnverifiedException e) {
      return false;
    } catch (CertificateParsingException e) {
      return false;
    }
    return false;
  }

  /**
   * The caller still sends the original host name in the host header, which is what keeps
   * name-based servers working.
   */
  protected URL replaceHostWithIP(URL url, String ip) throws MalformedURLException {
    return new URL(StringUtil.tokenReplace(url.toString(), new String[]{url.getHost()}, new String[]{ip}));
  }

  /**
   * Configure a URL connection with a map of headers
   *
   * @param requestHeaders     A map of additional HTTP headers to be sent via an HTTP connection
   * @param host               The host to store in the HTTP host header
   * @param contentType        The Content-Type for the request, can be null
   * @param readTimeoutMilliseconds When the read timesout in milliseconds
   */
  protected void setupConnection(HttpURLConnection urlc, Map<String, String> requestHeaders, String host, String contentType,
                                 String username, String password,
                             int connectTimeoutMilliseconds, int readTimeoutMilliseconds) {
    // Redirects are not followed. A 3xx reaches readResult and is handled like any code of 300 or
    // more.
    urlc.setInstanceFollowRedirects(false);
    urlc.setDoOutput(true);
    urlc.setDoInput(true);
    urlc.setUseCaches(false);
    urlc.setAllowUserInteraction(false);
    // Lower-case "host" is a restricted header that is passed through only because of the static
    // property. In the IP path it carries the original host name.
    urlc.setRequestProperty("host", host);

    // The connect timeout defaults to 30 s. The read timeout keeps the JDK default, which never
    // times out, unless a positive value is given.
    urlc.setConnectTimeout( DEFAULT_READ_TIMEOUT );

    if (readTimeoutMilliseconds > 0) {
      urlc.setReadTimeout(readTimeoutMilliseconds);
    }

    if (connectTimeoutMilliseconds > 0) {
      urlc.setConnectTimeout(connectTimeoutMilliseconds);
    }

    // The key check is case-sensitive, so "content-type" in requestHeaders does not stop this
    // default.
    if (contentType != null && (requestHeaders == null || !requestHeaders.containsKey("Content-Type"))) {
      urlc.setRequestProperty("Content-Type", contentType);
    }

    // Both values must be non-null for the header to be set.
    if (username != null && password != null) {
      urlc.setRequestProperty("Authorization", "Basic " + encode(username, password));
    }

    // Applied last, so caller headers override host, Content-Type and Authorization set above.
    if (requestHeaders != null) {
      Iterator<String> it = requestHeaders.keySet().iterator();
      while (it.hasNext()) {
        String hdr = it.next();
        urlc.setRequestProperty(hdr, requestHeaders.get(hdr));
      }
    }
  }

  /**
   * Read the response from the remote server and extract the data.
   *
   * @param is
   * @return The binary response from the InputStream
   */
  protected byte[] readResponse(InputStream is) throws IOException {
    // Reads until end of stream and closes the stream on every path, including failure.
    try {
      ByteArrayOutputStream bout = new ByteArrayOutputStream(64000);
      byte[] ba = new byte[8192];
      int read = is.read(ba);
      while (read > -1) {
        bout.write(ba, 0, read);
        read = is.read(ba);
      }
      return bout.toByteArray();
    } finally {
      StreamUtil.closeStream(is);
    }
  }

  /**
   * Read the response from the remote server
   *
   * @param urlc
   * @return HttpResult bean
   */
  protected HttpResult readResult(String endPoint, HttpURLConnection urlc, boolean lastTry) throws IOException, HttpException {
    // Reads the whole body into HttpResult with no stream or progress listener.
    return readResult(endPoint, urlc, true, null, null, null, lastTry);
  }

  /**
   * Read the response from the remote server
   *
   * @param urlc
   * @return HttpResult bean
   */
  protected HttpResult readResult(String endPoint, HttpURLConnection urlc, boolean hasBody, OutputStream os,
                         ProgressListener listener, String fileName, boolean lastTry) throws IOException, HttpException {
    // Codes of 300 or more always take the error stream. They are thrown as HttpException unless
    // treatNon200AsError is set and this is not the last try, in which case the result is returned
    // with the error body.
    HttpResult httpResult = new HttpResult(endPoint, urlc.getResponseCode());
    try {
      httpResult.setResponseMessage(urlc.getResponseMessage());
      httpResult.setHeaders(urlc.getHeaderFields());
      httpResult.setContentType(urlc.getContentType());

      if (urlc.getResponseCode() >= 300) {
        HttpException hE = new HttpException(httpResult);
        InputStream is = urlc.getErrorStream();
        try {
          if (is != null) {
            httpResult.setBody(readResponse(is));
          }
        } finally {
          StreamUtil.closeStream(is);
        }
        if (!treatNon200AsError || lastTry) {
          if (urlc.getResponseCode() >= 200 && urlc.getResponseCode() < 300) {
            // Not 200 but less than 300 so OK
          } else {
            throw hE;
          }
        }
      } else {
        InputStream is = urlc.getInputStream();
        if (hasBody && is != null) {
          // The body is written to the caller's stream instead of HttpResult, and that stream is
          // closed afterwards, so the caller gives up ownership.
          if (os != null) {
            try {
              BufferedOutputStream bos = new BufferedOutputStream(os);
              // Passed to the listener as the expected total, or -1 when no Content-Length is sent.
              long length = urlc.getContentLengthLong();
              byte[] b = new byte[CHUNK];
              int chunksize = 0;
              long totalSent = 0;
              while ((chunksize = is.read(b, 0, CHUNK)) != -1) {
                bos.write(b, 0, chunksize);
                if (listener != null) {
                  totalSent += chunksize;
                  // Each call reports at most CHUNK bytes, together with the running total. For
                  // 40000 bytes in full reads, the totals would be 16000, 32000 and 40000.
                  listener.onChunk(chunksize, totalSent, length);
                }
              }
              bos.flush();
            } finally {
              StreamUtil.closeStream(is);
              StreamUtil.closeStream(os);
            }
          } else {
            try {
              httpResult.setBody(readResponse(is));
            } finally {
              StreamUtil.closeStream(is);
            }
          }
        }
      }
    } finally {
      // Disconnects on every path, including when HttpException is thrown.
      urlc.disconnect();
    }
    return httpResult;
  }

  public void setUrl( String endPoint ){
    this.url = endPoint;
  }

  /**
   * Merges into the existing headers rather than replacing them. Null is ignored, and later values
   * win for the same key.
   */
  public void setRequestHeaders(Map<String, String> requestHeaders) {
    if (requestHeaders == null) {
      return;
    }
    if (requestHeadersField == null) {
      requestHeadersField = new HashMap<String, String>();
    }
    requestHeadersField.putAll(requestHeaders);
  }

  /**
   * A null name is ignored, and a repeated name replaces the earlier value.
   */
  public void addRequestHeader(String hdr, String val) {
    if (hdr == null) {
      return;
    }
    if (requestHeadersField == null) {
      requestHeadersField = new HashMap<String, String>();
    }
    requestHeadersField.put(hdr, val);
  }

  /**
   * Stores the given map itself, so later changes to it show up in the next request.
   */
  public void setUriParams(Map<String, String> uriParams) {
    this.uriParamsField = uriParams;
  }

  public void setAuthentication(String username, String password) {
    usernameField = username;
    passwordField = password;
  }

  /**
   * Sets only the read timeout, the same as setReadTimeoutMilliseconds.
   */
  public void setTimeoutMilliseconds(int timeoutMilliseconds) {
    this.readTimeoutMillisecondsField = timeoutMilliseconds;
  }

  public void setReadTimeoutMilliseconds(int timeoutMilliseconds) {
    this.readTimeoutMillisecondsField = timeoutMilliseconds;
  }

  public void setConnectTimeoutMilliseconds(int timeoutMilliseconds) {
    this.connectTimeoutMillisecondsField = timeoutMilliseconds;
  }

  /**
   * All ranges here are half-open. For example, 200 is success but 300 is not.
   */
  public static boolean isInfoResponse(int x) {
    return x >= 100 && x < 200;
  }

  public static boolean isSuccess(int x) {
    return x >= 200 && x < 300;
  }

  public static boolean isRedirect(int x) {
    return x >= 300 && x < 400;
  }

  public static boolean isError(int x) {
    return x >= 400 && x < 600;
  }

  public static boolean isClientError(int x) {
    return x >= 400 && x < 500;
  }

  public static boolean isServerError(int x) {
    return x >= 500 && x < 600;
  }

  public static boolean isValid(int x) {
    return x >= 100 && x < 600;
  }

  /**
   * Buffer size in bytes for each read when streaming a response into an OutputStream.
   */
  public final static int CHUNK = 16000; // For file downloads
}
