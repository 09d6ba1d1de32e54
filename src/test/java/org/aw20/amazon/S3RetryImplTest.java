/*
 * Tests S3RetryImpl against two servers: an S3Proxy over an in-memory jclouds blob store, for
 * signed put, head and get calls, and a bare JDK HttpServer that answers 503 a set number of
 * times, for counting retries. The proxy is started once for the whole class on a free port, and
 * each test builds a new client with s3(). Objects written by one test stay in the shared bucket,
 * so each test uses its own keys.
 */
package org.aw20.amazon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.aw20.net.HttpException;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class S3RetryImplTest {

  static final String IDENTITY = "test-identity";
  static final String CREDENTIAL = "test-credential";
  static final String BUCKET = "aw20-bucket";

  static S3Proxy s3Proxy;
  static String host;

  @BeforeAll
  static void startS3Proxy() throws Exception {
    // The bucket must exist before the first put, since no test creates it.
    BlobStore blobStore = ContextBuilder.newBuilder("transient").credentials(IDENTITY, CREDENTIAL)
        .build(BlobStoreContext.class).getBlobStore();
    blobStore.createContainerInLocation(null, BUCKET);
    // Port 0 lets the system pick a free port, read back with getPort; AWS_V2_OR_V4 accepts the
    // Version 2 signatures the client sends, and a wrong secret is answered with 403.
    s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
        .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, IDENTITY, CREDENTIAL).build();
    s3Proxy.start();
    host = "http://127.0.0.1:" + s3Proxy.getPort();
  }

  @AfterAll
  static void stopS3Proxy() throws Exception {
    s3Proxy.stop();
  }

  S3RetryImpl s3() {
    // Every client in this class is built with the same trailing 2 and 10; with 2, a put that
    // keeps failing is expected to make three requests.
    return new S3RetryImpl(IDENTITY, CREDENTIAL, host, 2, 10);
  }

  @Test
  void putFileThenGetInfo(@TempDir Path dir) throws Exception {
    File file = dir.resolve("doc.txt").toFile();
    Files.write(file.toPath(), "some text".getBytes(StandardCharsets.UTF_8));
    // acl, metadata and storage class are all given, so each of these headers is sent and signed.
    assertTrue(s3().put(BUCKET, "docs/doc.txt", "text/plain", file, "private", Map.of("author", "aw"), "STANDARD"));

    S3Result info = s3().getInfo(BUCKET, "docs/doc.txt");
    assertEquals(200, info.getResponseCode());
    // 9 is the byte length of "some text".
    assertEquals(9, info.getContentLength());
    assertEquals("text/plain", info.getContentType());
    assertTrue(info.getETag().length() > 2, info.getETag());
    // Metadata comes back under the lower-case name that follows x-amz-meta-, so the map equals
    // the one sent.
    assertEquals(Map.of("author", "aw"), info.getMetaData());

    File missing = dir.resolve("missing.txt").toFile();
    // The file is opened before any request is built, so a missing file throws
    // FileNotFoundException and nothing is sent.
    assertThrows(FileNotFoundException.class, () -> s3().put(BUCKET, "missing", "text/plain", missing, null, null, null));
    // getInfo turns every IOException, the 404 for a missing key included, into S3Exception.
    assertThrows(S3Exception.class, () -> s3().getInfo(BUCKET, "missing"));
  }

  @Test
  void putStreamThenGetWholeAndRange() throws Exception {
    byte[] data = "0123456789".getBytes(StandardCharsets.UTF_8);
    s3().put(BUCKET, "stream.bin", "application/octet-stream", data.length, new ByteArrayInputStream(data), null, null, null);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(200, s3().get(BUCKET, "stream.bin", null, 5000, out, null).getResponseCode());
    assertArrayEquals(data, out.toByteArray());

    out = new ByteArrayOutputStream();
    // The range bytes=0-3 is inclusive, so the answer is 206 with the four bytes 0123.
    assertEquals(206, s3().get(BUCKET, "stream.bin", null, 5000, out, "bytes=0-3").getResponseCode());
    assertEquals("0123", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void getWithCurrentETagIsNotModified() throws Exception {
    byte[] data = "etag".getBytes(StandardCharsets.UTF_8);
    s3().put(BUCKET, "etag.txt", "text/plain", data.length, new ByteArrayInputStream(data), null, null, null);
    // The ETag read by HEAD matches the stored object, so sending it as If-None-Match gets 304.
    String eTag = s3().getInfo(BUCKET, "etag.txt").getETag();

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // get returns the 304 as a result instead of throwing, and writes no body.
    assertEquals(304, s3().get(BUCKET, "etag.txt", eTag, 5000, out, null).getResponseCode());
    assertEquals(0, out.size());
  }

  @Test
  void wrongSecretIsRefusedWithoutRetry() {
    // Only the secret differs, so the signature does not match and the proxy answers 403, which
    // passes out as HttpException after a single try.
    S3RetryImpl s3 = new S3RetryImpl(IDENTITY, "wrong", host, 2, 10);
    byte[] data = "x".getBytes(StandardCharsets.UTF_8);
    HttpException e = assertThrows(HttpException.class,
        () -> s3.put(BUCKET, "refused", "text/plain", data.length, new ByteArrayInputStream(data), null, null, null));
    assertEquals(403, e.getHttpResult().getResponseCode());
  }

  @Test
  void serverErrorsAreRetried() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    AtomicInteger failures = new AtomicInteger(2);
    List<String> bodies = new ArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      requests.incrementAndGet();
      bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // getAndDecrement returns the value before it drops, so with failures at 2 the first two
      // requests get 503 and the third 200; a length of -1 sends no body.
      ex.sendResponseHeaders(failures.getAndDecrement() > 0 ? 503 : 200, -1);
      ex.close();
    });
    server.start();
    try {
      S3RetryImpl s3 = new S3RetryImpl(IDENTITY, CREDENTIAL, "127.0.0.1:" + server.getAddress().getPort(), 2, 10);
      byte[] data = "x".getBytes(StandardCharsets.UTF_8);
      assertTrue(s3.put(BUCKET, "k", "text/plain", data.length, new ByteArrayInputStream(data), null, null, null));
      assertEquals(3, requests.get());
      // Three requests each carrying x show the body was sent whole again on every retry.
      assertEquals(List.of("x", "x", "x"), bodies);

      // A stream that cannot be reset is sent once.
      requests.set(0);
      failures.set(1);
      // PushbackInputStream does not support mark, and the single 503 passes out as S3Exception.
      assertThrows(S3Exception.class,
          () -> s3.put(BUCKET, "k", "text/plain", data.length, new PushbackInputStream(new ByteArrayInputStream(data)), null, null, null));
      assertEquals(1, requests.get());

      requests.set(0);
      // MAX_VALUE keeps every answer at 503, so the put stops after three requests and throws
      // S3Exception.
      failures.set(Integer.MAX_VALUE);
      assertThrows(S3Exception.class,
          () -> s3.put(BUCKET, "k", "text/plain", data.length, new ByteArrayInputStream(data), null, null, null));
      assertEquals(3, requests.get());
    } finally {
      // stop(0) shuts the server at once, even after a failed assertion.
      server.stop(0);
    }
  }
}
