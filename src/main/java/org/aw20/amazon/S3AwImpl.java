package org.aw20.amazon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.aw20.io.StreamUtil;
import org.aw20.net.HttpBase;
import org.aw20.net.HttpException;
import org.aw20.net.HttpGet;
import org.aw20.net.HttpPost;
import org.aw20.net.HttpResult;

/**
 * S3 client on the org.aw20.net classes: path-style addresses, requests signed with AWS Signature
 * Version 2. Answers of 500 and more throw S3Exception, which callers may retry; other answers of
 * 300 and more pass out as HttpException.
 */
public class S3AwImpl {

  public static final String DEFAULT_HOST = "https://s3.amazonaws.com";

  private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

  private final String accessKey;
  private final String secretKey;
  private final String host;

  /**
   * @param _host host[:port], or a URL with its scheme; without one, http is used
   */
  public S3AwImpl(String _accessKey, String _secretKey, String _host) {
    accessKey = _accessKey;
    secretKey = _secretKey;
    host = _host;
  }

  public S3AwImpl(String _accessKey, String _secretKey) {
    this(_accessKey, _secretKey, DEFAULT_HOST);
  }

  /**
   * HEAD of the object. Any failure, a missing object included, is thrown as S3Exception.
   */
  public S3Result getInfo(String bucket, String key) throws S3Exception {
    try {
      URL url = objectUrl(bucket, key);
      HttpGet httpGet = new HttpGet(url.toString()) {
        {
          setMethodName("HEAD");
        }
      };
      httpGet.setRequestHeaders(sign("HEAD", url, new HashMap<String, String>()));
      return new S3Result(httpGet.execute());
    } catch (IOException e) {
      throw new S3Exception("Failed to get info of " + bucket + "/" + key + ": " + e.getMessage(), e);
    }
  }

  public boolean put(String bucket, String key, String mimeType, File inputFile, String acl, Map<String, String> metaData, String storageClass) throws S3Exception, HttpException, IOException {
    FileInputStream fin = new FileInputStream(inputFile);
    try {
      return put(bucket, key, mimeType, inputFile.length(), fin, acl, metaData, storageClass);
    } finally {
      StreamUtil.closeStream(fin);
    }
  }

  /**
   * PUT of size bytes from the stream. acl, metaData and storageClass are sent only when given.
   */
  public boolean put(String bucket, String key, String mimeType, long size, InputStream is, String acl, Map<String, String> metaData, String storageClass) throws S3Exception, HttpException, IOException {
    URL url = objectUrl(bucket, key);
    Map<String, String> headers = new HashMap<String, String>();
    headers.put("Content-Type", mimeType);
    headers.put(HttpBase.CONTENT_LENGTH, String.valueOf(size));
    if (acl != null) {
      headers.put("x-amz-acl", acl);
    }
    if (metaData != null) {
      for (Map.Entry<String, String> e : metaData.entrySet()) {
        headers.put("x-amz-meta-" + e.getKey(), e.getValue());
      }
    }
    if (storageClass != null) {
      headers.put("x-amz-storage-class", storageClass);
    }

    HttpPost httpPost = new HttpPost(url.toString()) {
      {
        setMethodName("PUT");
      }
    };
    httpPost.setRequestHeaders(sign("PUT", url, headers));
    httpPost.setInputStream(is);
    execute(httpPost);
    return true;
  }

  /**
   * GET of the object into outStream, which is closed afterwards. range is sent as the Range
   * header and eTag as If-None-Match; a 304 answer is returned, with nothing written.
   */
  public S3Result get(String bucket, String key, String eTag, int readTimeout, OutputStream outStream, String range) throws S3Exception, HttpException, IOException {
    URL url = objectUrl(bucket, key);
    Map<String, String> headers = new HashMap<String, String>();
    if (eTag != null) {
      headers.put("If-None-Match", eTag);
    }
    if (range != null) {
      headers.put("Range", range);
    }

    HttpGet httpGet = new HttpGet(url.toString());
    httpGet.setRequestHeaders(sign("GET", url, headers));
    httpGet.setReadTimeoutMilliseconds(readTimeout);
    httpGet.setOutputStream(outStream);
    try {
      return new S3Result(execute(httpGet));
    } catch (HttpException e) {
      if (e.getHttpResult().getResponseCode() == HttpBase.HTTP_NOT_MODIFIED) {
        return new S3Result(e.getHttpResult());
      }
      throw e;
    }
  }

  /**
   * The path-style address of the object: host/bucket/key.
   */
  private URL objectUrl(String bucket, String key) throws IOException {
    return HttpBase.makeGetUrl(host, "/" + bucket + "/" + key, null);
  }

  /**
   * Turns an answer of 500 or more into S3Exception.
   */
  private HttpResult execute(HttpBase request) throws S3Exception, IOException {
    try {
      return request.execute();
    } catch (HttpException e) {
      if (HttpBase.isServerError(e.getHttpResult().getResponseCode())) {
        throw new S3Exception(e.getMessage(), e);
      }
      throw e;
    }
  }

  /**
   * Adds the Date and the Version 2 Authorization headers to headers, and returns it.
   */
  private Map<String, String> sign(String verb, URL url, Map<String, String> headers) throws IOException {
    headers.put("Date", HTTP_DATE.format(ZonedDateTime.now(ZoneOffset.UTC)));

    TreeMap<String, String> amzHeaders = new TreeMap<String, String>();
    for (Map.Entry<String, String> e : headers.entrySet()) {
      String name = e.getKey().toLowerCase(Locale.ROOT);
      if (name.startsWith("x-amz-")) {
        amzHeaders.put(name, e.getValue().trim());
      }
    }

    StringBuilder toSign = new StringBuilder();
    toSign.append(verb).append("\n");
    toSign.append(valueOf(headers, "Content-MD5")).append("\n");
    toSign.append(valueOf(headers, "Content-Type")).append("\n");
    toSign.append(headers.get("Date")).append("\n");
    for (Map.Entry<String, String> e : amzHeaders.entrySet()) {
      toSign.append(e.getKey()).append(":").append(e.getValue()).append("\n");
    }
    toSign.append(url.getPath());

    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
      String signature = Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
      headers.put("Authorization", "AWS " + accessKey + ":" + signature);
    } catch (GeneralSecurityException e) {
      throw new IOException("Failed to sign the request", e);
    }
    return headers;
  }

  private static String valueOf(Map<String, String> headers, String name) {
    String value = headers.get(name);
    return value == null ? "" : value;
  }
}
