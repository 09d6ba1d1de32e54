/*
 * Tests the Http helpers, HttpGet, HttpPost and HttpBase against a JDK HttpServer started fresh on
 * a free loopback port before each test. The handler keeps the method, raw query, headers and body
 * of the latest request in fields and counts requests, so each test makes a call and then checks
 * both the returned HttpResult and what the server saw. The last tests call static HttpBase
 * helpers with no server traffic.
 */
package org.aw20.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

class HttpTest {

  /**
   * (byte) i wraps, so start fills the 40000 bytes with a repeating 0 to 255 cycle read as signed
   * bytes.
   */
  static final byte[] BIG = new byte[40000];

  HttpServer server;
  String base;
  int port;
  /**
   * Written on the server's thread and read on the test thread after the call returns; volatile
   * makes the latest values visible there.
   */
  final AtomicInteger requests = new AtomicInteger();
  volatile String method;
  volatile String query;
  volatile Headers headers;
  volatile byte[] body;

  /**
   * Records each request. /status/N answers N with "error body", /flaky answers 503 to the first
   * request, /big answers BIG, /chunked "hello" with no Content-Length, anything else "hello".
   */
  @BeforeEach
  void start() throws IOException {
    // Refilled before each test with the same values.
    for (int i = 0; i < BIG.length; i++) {
      BIG[i] = (byte) i;
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      int n = requests.incrementAndGet();
      method = ex.getRequestMethod();
      query = ex.getRequestURI().getRawQuery();
      headers = ex.getRequestHeaders();
      body = ex.getRequestBody().readAllBytes();
      String path = ex.getRequestURI().getPath();
      int code = 200;
      byte[] out = "hello".getBytes(StandardCharsets.UTF_8);
      if (path.startsWith("/status/")) {
        // substring(8) skips /status/, so /status/404 answers 404 with the error body.
        code = Integer.parseInt(path.substring(8));
        out = "error body".getBytes(StandardCharsets.UTF_8);
      } else if (path.equals("/flaky") && n == 1) {
        code = 503;
      } else if (path.equals("/big")) {
        out = BIG;
      }
      ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
      // A length of 0 makes HttpServer use chunked encoding, so /chunked has no Content-Length;
      // every other path sends its exact length.
      ex.sendResponseHeaders(code, path.equals("/chunked") ? 0 : out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    port = server.getAddress().getPort();
    base = "http://127.0.0.1:" + port;
  }

  @AfterEach
  void stop() {
    server.stop(0);
  }

  @Test
  void getWithParamsHeaderCredentialsAndTimeout() throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("q", "a b");
    params.put("n", "1");
    HttpResult result = Http.doGet(base + "/get", Map.of("X-Test", "yes"), params, "user", "pass", 5000);

    assertEquals(200, result.getResponseCode());
    assertEquals("OK", result.getResponseMessage());
    assertEquals("text/plain; charset=utf-8", result.getContentType());
    // The lower-case name still finds Content-Length; 5 is the length of hello.
    assertEquals("5", result.getHeaderFirstValue("content-length"));
    // The header map holds a null key for the status line.
    assertTrue(result.getHeaders().containsKey(null));
    assertEquals("hello", new String(result.getBody(), StandardCharsets.UTF_8));
    assertEquals("GET", method);
    // Params keep their LinkedHashMap order, and the space in a GET parameter becomes %20.
    assertEquals("q=a%20b&n=1", query);
    assertEquals("yes", headers.getFirst("X-Test"));
    // Basic auth is the Base64 of user:pass.
    assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes()), headers.getFirst("Authorization"));

    // User info in the URL with no password is sent as user: with an empty password.
    Http.doGet("http://user@127.0.0.1:" + port + "/get");
    assertEquals("Basic " + Base64.getEncoder().encodeToString("user:".getBytes()), headers.getFirst("Authorization"));
  }

  @Test
  void ipListSkipsDeadAddressAndKeepsHostName() throws IOException {
    // The .invalid name is reserved and never resolves, so the request reaches the server only
    // through the IP list.
    String url = "http://aw20.invalid:" + port + "/ip";
    String[] ips = {"127.0.0.2", "127.0.0.1"};
    // Start on the dead address where the clock allows.
    while (System.currentTimeMillis() % 2 != 0) {
    }
    HttpResult get = Http.doGet(ips, url);
    assertEquals("hello", new String(get.getBody(), StandardCharsets.UTF_8));
    assertEquals(url, get.getUrl());
    // The Host header keeps the name from the URL, not the IP used to connect.
    assertEquals("aw20.invalid", headers.getFirst("Host"));

    Http.doPost(ips, url, Map.of("k", "v"));
    assertEquals("POST", method);
    assertEquals("k=v", new String(body, StandardCharsets.UTF_8));
    assertEquals("aw20.invalid", headers.getFirst("Host"));

    String[] dead = {"127.0.0.2", "127.0.0.3"};
    IOException e = assertThrows(IOException.class, () -> Http.doGet(dead, url));
    // The message names each address tried with its port, each followed by "; ".
    assertTrue(e.getMessage().contains("127.0.0.2:" + port + "; "), e.getMessage());
    assertTrue(e.getMessage().contains("127.0.0.3:" + port + "; "), e.getMessage());
    e = assertThrows(IOException.class, () -> Http.doPost(dead, url, Map.of("k", "v")));
    // For POST only the second address is checked in the message.
    assertTrue(e.getMessage().contains("127.0.0.3:" + port + "; "), e.getMessage());
  }

  @Test
  void ipListWithTreatNon200AsErrorMovesOnAfterAnError() throws IOException {
    // With the third argument true, the 503 from the first address moves the call on to the
    // second, here the same loopback address, which answers 200.
    HttpResult result = new HttpGet(base + "/flaky", new String[]{"127.0.0.1", "127.0.0.1"}, true).execute();
    assertEquals(200, result.getResponseCode());
    // Two requests: the failed one and the one that succeeded.
    assertEquals(2, requests.get());
  }

  @Test
  void getStreamedWithProgress() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    List<long[]> chunks = new ArrayList<>();
    HttpGet get = new HttpGet(base + "/big");
    get.setOutputStream(out);
    // Each callback stores the chunk size, the running total and the expected length.
    get.setProgressListener((size, total, length) -> chunks.add(new long[]{size, total, length}));
    HttpResult result = get.execute();

    assertEquals(200, result.getResponseCode());
    assertArrayEquals(BIG, out.toByteArray());
    long sum = 0;
    // Each running total equals the sum of the sizes so far, and the expected length is the
    // Content-Length of 40000.
    for (long[] c : chunks) {
      sum += c[0];
      assertEquals(sum, c[1]);
      assertEquals(BIG.length, c[2]);
    }
    // The sizes add up to the whole body.
    assertEquals(BIG.length, sum);

    chunks.clear();
    get = new HttpGet(base + "/chunked");
    get.setOutputStream(out = new ByteArrayOutputStream());
    get.setProgressListener((size, total, length) -> chunks.add(new long[]{size, total, length}));
    get.execute();
    assertEquals("hello", out.toString(StandardCharsets.UTF_8));
    // A chunked answer has no Content-Length, so the expected length passed is -1.
    assertEquals(-1, chunks.get(0)[2]);
  }

  @Test
  void postFormFieldsStringAndBytes() throws IOException {
    Map<String, String> form = new LinkedHashMap<>();
    // The form body turns the space into +, * into %2A, keeps ~, and a null value gives an empty
    // one, so name=a+b%2A~&empty= is expected.
    form.put("name", "a b*~");
    form.put("empty", null);
    Http.doPost(base + "/form", form);
    assertEquals("POST", method);
    assertEquals("name=a+b%2A~&empty=", new String(body, StandardCharsets.UTF_8));
    assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type"));

    // The string body is sent as UTF-8, so é decodes back unchanged.
    Http.doPost(base + "/text", new HashMap<>(), "{\"a\":\"\u00e9\"}", "application/json", null, null, -1);
    assertEquals("{\"a\":\"\u00e9\"}", new String(body, StandardCharsets.UTF_8));
    assertEquals("application/json", headers.getFirst("Content-Type"));

    byte[] bytes = {0, 1, 2, (byte) 255};
    // Bytes are sent unchanged, 255 included.
    Http.doPost(base + "/bytes", new HashMap<>(), bytes, "application/octet-stream", null, null, -1);
    assertArrayEquals(bytes, body);
    assertEquals("application/octet-stream", headers.getFirst("Content-Type"));
  }

  @Test
  void multipartWithTextAndFile(@TempDir Path dir) throws IOException {
    File file = dir.resolve("data.txt").toFile();
    Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
    Map<String, Object> parts = new LinkedHashMap<>();
    parts.put("field", "some text");
    parts.put("upload", file);
    // Parts keep LinkedHashMap order; the String part becomes a plain field and the File part
    // carries its file name and text/plain for .txt.
    Http.doPostMultiPart(base + "/multi", null, parts, null, null, -1);

    String contentType = headers.getFirst("Content-Type");
    assertTrue(contentType.startsWith("multipart/form-data; boundary="), contentType);
    // The boundary is read back from the header to build the expected body.
    String boundary = contentType.substring(contentType.indexOf('=') + 1);
    // The text field is form-encoded, so its space arrives as +; each part ends with CRLF and the
    // body ends with --boundary-- and no trailing CRLF.
    assertEquals("--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"field\"\r\n\r\nsome+text\r\n"
        + "--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"upload\"; filename=\"data.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nfile bytes\r\n"
        + "--" + boundary + "--", new String(body, StandardCharsets.UTF_8));
  }

  @Test
  void postInputStreamWithProgress() throws IOException {
    byte[] data = new byte[20000];
    new java.util.Random(1).nextBytes(data);
    List<long[]> chunks = new ArrayList<>();
    HttpPost post = new HttpPost(base + "/stream");
    // With Content-Length given, the expected length passed to the listener is 20000 and the last
    // running total reaches it.
    post.setRequestHeaders(Map.of("Content-Length", "20000", "Content-Type", "application/octet-stream"));
    post.setInputStream(new ByteArrayInputStream(data));
    post.setProgressListener((size, total, length) -> chunks.add(new long[]{size, total, length}));
    post.execute();

    assertArrayEquals(data, body);
    long[] last = chunks.get(chunks.size() - 1);
    assertEquals(20000, last[1]);
    assertEquals(20000, last[2]);

    // Without a Content-Length header the same stream still arrives whole.
    post = new HttpPost(base + "/stream");
    post.setInputStream(new ByteArrayInputStream(data));
    post.execute();
    assertArrayEquals(data, body);
  }

  @Test
  void errorAnswerThrowsHttpExceptionWithBody() {
    // A 404 throws HttpException whose result keeps the error body.
    HttpException e = assertThrows(HttpException.class, () -> Http.doGet(base + "/status/404"));
    assertEquals(404, e.getHttpResult().getResponseCode());
    assertEquals("error body", new String(e.getHttpResult().getBody(), StandardCharsets.UTF_8));

    // 302 is thrown as well, since every code of 300 or more is an error here.
    e = assertThrows(HttpException.class, () -> Http.doPost(base + "/status/302", Map.of("k", "v")));
    assertEquals(302, e.getHttpResult().getResponseCode());
  }

  @Test
  void existingQueryIsJoinedWithAmpersand() throws IOException {
    // The existing query is kept and the params follow it after &.
    Http.doGet(base + "/q?x=1", Map.of("y", "2"));
    assertEquals("x=1&y=2", query);
    // With HttpPost.doPost the params go into the query while the form fields go into the body.
    HttpPost.doPost(base + "/q?x=1", null, Map.of("y", "2"), Map.of("k", "v"), null, null, -1);
    assertEquals("x=1&y=2", query);
    assertEquals("k=v", new String(body, StandardCharsets.UTF_8));
  }

  @Test
  void encodeMatchesBase64() {
    // Passwords of length 0 to 4 cover each Base64 padding case; the non-ASCII one is compared
    // with the bytes String.getBytes gives in the default charset.
    for (String pass : new String[]{"", "p", "pa", "pas", "pass", "\u00fc\u00df"}) {
      assertEquals(Base64.getEncoder().encodeToString(("user:" + pass).getBytes()), HttpBase.encode("user", pass), pass);
    }
    // Null user and password give an empty string.
    assertEquals("", HttpBase.encode(null, null));
  }

  @Test
  void makeGetUrlEncodesValues() throws IOException {
    Map<String, String> params = new LinkedHashMap<>();
    params.put("a", "x y*~/");
    params.put("b", "1");
    assertEquals("http://host:81/path?a=x%20y%2A~%2F&b=1", HttpBase.makeGetUrl("host:81", "path", params).toString());
    // A scheme given with the host is kept.
    assertEquals("https://host/p", HttpBase.makeGetUrl("https://host", "/p", null).toString());
    // An empty map gives an empty string.
    assertEquals("", HttpBase.makeGetParams(new HashMap<>()));
  }

  @Test
  void statusRanges() {
    int[] codes = {99, 100, 199, 200, 299, 300, 399, 400, 499, 500, 599, 600};
    String expected = "-,I,I,S,S,R,R,EC,EC,ES,ES,-";
    StringBuilder actual = new StringBuilder();
    for (int c : codes) {
      actual.append(actual.length() > 0 ? "," : "")
          .append(HttpBase.isInfoResponse(c) ? "I" : "").append(HttpBase.isSuccess(c) ? "S" : "")
          .append(HttpBase.isRedirect(c) ? "R" : "").append(HttpBase.isError(c) ? "E" : "")
          .append(HttpBase.isClientError(c) ? "C" : "").append(HttpBase.isServerError(c) ? "S" : "")
          .append(HttpBase.isValid(c) ? "" : "-");
    }
    assertEquals(expected, actual.toString());
  }
}
