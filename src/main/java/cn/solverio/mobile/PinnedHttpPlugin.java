/*
 * Implements a Capacitor plugin that sends HTTPS requests to an address approved by
 * NetGuards.isLanHttpsUrl. It accepts the server only when the SHA-256 of its leaf certificate
 * matches a fingerprint sent with each call. Every plugin method hands its work to a shared
 * four-thread pool. request returns the body as base64 held in memory, while requestToFile streams
 * the body into a cache-directory file that readFileChunk reads back in base64 pieces and
 * deleteFile removes. Both request paths share openConnection, which validates URL, method, body
 * size, headers and timeouts, and takes an SSL socket factory from a small LRU cache keyed by
 * fingerprint. Each failure becomes a reject with a Chinese message and a MOBILE_PINNED_HTTP_*
 * code.
 */
package cn.solverio.mobile;

import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** Android transport that verifies the desktop certificate pin before sending requests. */
@CapacitorPlugin(name = "PinnedHttp")
public class PinnedHttpPlugin extends Plugin {
  private static final String TAG = "CwbPinnedHttp";
  private static final int DEFAULT_CONNECT_TIMEOUT_MS = 6_000;
  private static final int DEFAULT_READ_TIMEOUT_MS = 20_000;
  private static final int MAX_TIMEOUT_MS = 60_000;
  /**
   * The request limit is measured on the UTF-8 bytes of the body string, so a character such as 中
   * counts as 3 bytes.
   */
  private static final int MAX_REQUEST_BYTES = 10 * 1024 * 1024;
  private static final int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;
  private static final long MAX_FILE_BYTES = 50L * 1024 * 1024;
  /**
   * Chunks default to 2 MiB and are capped at 4 MiB of raw bytes. Base64 grows them by a third, so
   * a full 4 MiB chunk becomes about 5.6 MB of text.
   */
  private static final int FILE_CHUNK_DEFAULT_BYTES = 2 * 1024 * 1024;
  private static final int FILE_CHUNK_MAX_BYTES = 4 * 1024 * 1024;
  private static final String TEMP_DIR_NAME = "pinned-http-files";
  private static final int MAX_CACHED_FACTORIES = 4;
  /**
   * Accepts every hostname, so acceptance of the server rests entirely on
   * CertificatePinTrustManager's fingerprint comparison.
   */
  private static final HostnameVerifier PIN_ONLY_HOSTNAME_VERIFIER = (hostname, session) -> true;
  /**
   * At most four calls run at once and later ones queue. shutdownNow in handleOnDestroy discards
   * queued tasks and interrupts running ones.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(4);
  /**
   * Lowercase names, passed with each header name to NetGuards.headerNameAllowed.
   */
  private static final Set<String> FORBIDDEN_HEADERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
    "connection",
    "content-length",
    "host",
    "keep-alive",
    "proxy-authenticate",
    "proxy-authorization",
    "te",
    "trailer",
    "transfer-encoding",
    "upgrade"
  )));
  /**
   * The third constructor argument true makes the map access-ordered, so get moves an entry to the
   * end and removeEldestEntry drops the least recently used one. For example, a fifth distinct
   * fingerprint evicts the one unused longest. The map is static and not thread-safe, so
   * socketFactoryFor touches it only inside synchronized (FACTORIES).
   */
  private static final LinkedHashMap<String, SSLSocketFactory> FACTORIES =
    new LinkedHashMap<String, SSLSocketFactory>(MAX_CACHED_FACTORIES + 4, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, SSLSocketFactory> eldest) {
        return size() > MAX_CACHED_FACTORIES;
      }
    };

  @Override
  public void load() {
    super.load();
    // 冷启动清理上次残留的临时文件；失败静默忽略。
    try {
      // tempDir also creates the directory if it is missing. Exceptions from it or from the
      // deletes are swallowed so plugin load never fails.
      cleanTempDir(tempDir());
    } catch (Exception ignored) {}
  }

  @Override
  protected void handleOnDestroy() {
    executor.shutdownNow();
    super.handleOnDestroy();
  }

  /** 清理给定临时目录下遗留的文件（不删除子目录）。 */
  private static void cleanTempDir(File dir) {
    // listFiles returns null if the directory is unreadable or not a directory. Delete results are
    // ignored, so a file that cannot be removed is left in place.
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.isFile()) f.delete();
    }
  }

  @PluginMethod
  public void request(PluginCall call) {
    // Runs on the pool because the connection, TLS handshake and body read all block.
    executor.execute(() -> perform(call));
  }

  /**
   * 流式下载：与 {@link #request} 相同的固定指纹 TLS，但响应体分块写入应用私有临时文件，
   * 正文不以 JS 值形式返回。返回临时文件路径 + 大小；文件用后应经 deleteFile 删除，
   * 未删除的由启动清理兜底。
   */
  @PluginMethod
  public void requestToFile(PluginCall call) {
    executor.execute(() -> performToFile(call));
  }

  /** 读取 requestToFile 下载的私有临时文件分块（base64）。 */
  @PluginMethod
  public void readFileChunk(PluginCall call) {
    executor.execute(() -> {
      try {
        File file = tempFileFor(call.getString("path", ""));
        long offset = PluginNumbers.longValue(call, "offset", 0L);
        Integer requested = call.getInt("length", FILE_CHUNK_DEFAULT_BYTES);
        // A missing length falls back to 2 MiB, and larger requests are cut to 4 MiB.
        int length = Math.min(FILE_CHUNK_MAX_BYTES, requested != null ? requested : FILE_CHUNK_DEFAULT_BYTES);
        byte[] bytes;
        long next;
        boolean eof;
        if (offset < 0) offset = 0;
        // An offset past the end resolves an empty chunk with eof true and next_offset set to the
        // file length. An offset exactly at the end takes the read path, where read returns -1 and
        // is treated as 0, which also gives eof true.
        if (offset > file.length()) {
          JSObject result = new JSObject();
          result.put("data_base64", "");
          result.put("next_offset", file.length());
          result.put("eof", true);
          call.resolve(result);
          return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
          raf.seek(offset);
          // Math.max keeps the buffer at least one byte, so a length of zero or below still reads
          // up to one byte.
          bytes = new byte[Math.max(1, length)];
          int read = raf.read(bytes);
          if (read < 0) read = 0;
          next = offset + read;
          // Example: for a 5 MiB file read with the default length, offsets go 0, then 2 MiB, then
          // 4 MiB, then 5 MiB, with eof true on the last chunk.
          eof = next >= file.length();
          JSObject result = new JSObject();
          result.put("data_base64", Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP));
          result.put("next_offset", next);
          result.put("eof", eof);
          call.resolve(result);
        }
      } catch (PinnedHttpException failure) {
        call.reject(failure.getMessage(), failure.code);
      } catch (Exception failure) {
        call.reject("读取下载文件失败", "MOBILE_PINNED_HTTP_FILE_INVALID");
      }
    });
  }

  /** 删除 requestToFile 下载的临时文件（只允许本插件临时目录内的文件）。 */
  @PluginMethod
  public void deleteFile(PluginCall call) {
    executor.execute(() -> {
      try {
        // The boolean result of delete is ignored. A file that is already gone fails the isFile
        // check in tempFileFor and rejects with FILE_INVALID.
        tempFileFor(call.getString("path", "")).delete();
        call.resolve();
      } catch (PinnedHttpException failure) {
        call.reject(failure.getMessage(), failure.code);
      } catch (Exception failure) {
        call.reject("删除临时文件失败", "MOBILE_PINNED_HTTP_FILE_INVALID");
      }
    });
  }

  private void perform(PluginCall call) {
    HttpsURLConnection connection = null;
    // Set only after the whole body is read. The finally block then skips disconnect, so the
    // underlying socket can stay available for reuse by the connection pool.
    boolean responseReceived = false;
    try {
      connection = openConnection(call);
      int status = connection.getResponseCode();
      // 不跟随重定向，直接拒绝。
      if (status >= 300 && status < 400) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_REDIRECT_FORBIDDEN", "桌面端同步不接受重定向");
      }
      // Content-Length is -1 when absent, which passes this check. readBounded then enforces the
      // limit while reading.
      if (connection.getContentLengthLong() > MAX_RESPONSE_BYTES) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_RESPONSE_TOO_LARGE", "桌面端返回内容超过大小限制");
      }
      // Statuses of 400 and above are still resolved, not rejected, with their error body. If the
      // error stream is null, the body is empty.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      byte[] body = stream == null ? new byte[0] : readBounded(stream, MAX_RESPONSE_BYTES);
      JSObject result = new JSObject();
      result.put("status", status);
      result.put("body_base64", Base64.encodeToString(body, Base64.NO_WRAP));
      result.put("content_type", connection.getContentType() == null ? "" : connection.getContentType());
      responseReceived = true;
      call.resolve(result);
    } catch (PinnedHttpException failure) {
      call.reject(failure.getMessage(), failure.code);
    } catch (SSLHandshakeException failure) {
      // SSLHandshakeException is a subclass of IOException, so it must be caught before the
      // IOException branch to reach reportHandshake.
      reportHandshake(call, failure);
    } catch (IOException failure) {
      // Timeouts, refused connections and write failures all land here.
      call.reject("无法连接桌面端，请确认手机与电脑在同一局域网", "MOBILE_PINNED_HTTP_NETWORK_UNAVAILABLE");
    } catch (Exception failure) {
      call.reject("安全同步请求失败", "MOBILE_PINNED_HTTP_REQUEST_FAILED");
    } finally {
      if (connection != null && !responseReceived) connection.disconnect();
    }
  }

  private void performToFile(PluginCall call) {
    HttpsURLConnection connection = null;
    File target = null;
    try {
      connection = openConnection(call);
      int status = connection.getResponseCode();
      if (status >= 300 && status < 400) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_REDIRECT_FORBIDDEN", "桌面端同步不接受重定向");
      }
      if (connection.getContentLengthLong() > MAX_FILE_BYTES) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_RESPONSE_TOO_LARGE", "桌面端返回内容超过大小限制");
      }
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      File dir = tempDir();
      // The current time in hex plus a random int makes the name. The .part suffix marks a file
      // that is still being written.
      target = new File(dir, "download-" + Long.toHexString(System.currentTimeMillis())
        + "-" + Integer.toHexString(new SecureRandom().nextInt()) + ".part");
      long size = streamToFile(stream, target);
      File finalFile = new File(dir, target.getName().replace(".part", ".bin"));
      // The rename is refused if a .bin of the same name already exists. Either failure sends
      // control to the catch, which deletes only the .part file.
      if (finalFile.exists() || !target.renameTo(finalFile)) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_FILE_INVALID", "写入下载文件失败");
      }
      JSObject result = new JSObject();
      result.put("status", status);
      result.put("path", finalFile.getAbsolutePath());
      result.put("size", size);
      result.put("content_type", connection.getContentType() == null ? "" : connection.getContentType());
      call.resolve(result);
    } catch (PinnedHttpException failure) {
      if (target != null) target.delete();
      call.reject(failure.getMessage(), failure.code);
    } catch (SSLHandshakeException failure) {
      if (target != null) target.delete();
      reportHandshake(call, failure);
    } catch (IOException failure) {
      if (target != null) target.delete();
      call.reject("无法连接桌面端，请确认手机与电脑在同一局域网", "MOBILE_PINNED_HTTP_NETWORK_UNAVAILABLE");
    } catch (Exception failure) {
      if (target != null) target.delete();
      call.reject("安全同步请求失败", "MOBILE_PINNED_HTTP_REQUEST_FAILED");
    } finally {
      // Unlike perform, this always disconnects, because the body has already been fully consumed
      // into the file.
      if (connection != null) connection.disconnect();
    }
  }

  private HttpsURLConnection openConnection(PluginCall call) throws PinnedHttpException, IOException,
    KeyManagementException, NoSuchAlgorithmException {
    URL url = validateUrl(call.getString("url", ""));
    String method = validateMethod(call.getString("method", "GET"));
    String bodyText = call.getString("body", "");
    byte[] body = bodyText.getBytes(StandardCharsets.UTF_8);
    if (body.length > MAX_REQUEST_BYTES) throw new PinnedHttpException("MOBILE_PINNED_HTTP_REQUEST_TOO_LARGE", "同步请求超过大小限制");
    // An address that is not https fails this cast with ClassCastException, which the callers map
    // to REQUEST_FAILED.
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    // A fingerprint that normalizeFingerprint rejects throws FINGERPRINT_INVALID from the trust
    // manager constructor before any socket opens.
    connection.setSSLSocketFactory(socketFactoryFor(call.getString("fingerprint", "")));
    // 服务端证书由 SSL 工厂按固定指纹校验，地址也已限定为局域网 https，因此不再校验主机名。
    connection.setHostnameVerifier(PIN_ONLY_HOSTNAME_VERIFIER);
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(timeoutFrom(call.getInt("connect_timeout_ms"), DEFAULT_CONNECT_TIMEOUT_MS));
    connection.setReadTimeout(timeoutFrom(call.getInt("timeout_ms"), DEFAULT_READ_TIMEOUT_MS));
    connection.setRequestMethod(method);
    applyHeaders(connection, call.getObject("headers", new JSObject()));
    // A body is sent only for POST and PUT; for GET it is dropped. Opening the output stream
    // connects and performs the handshake, so TLS failures can surface here rather than at
    // getResponseCode.
    if (bodyText.length() > 0 && allowsRequestBody(method)) {
      connection.setDoOutput(true);
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
    }
    return connection;
  }

  private static String validateMethod(String raw) throws PinnedHttpException {
    // Null becomes GET, and input is trimmed and uppercased, so " post " is accepted as POST.
    String method = (raw == null ? "GET" : raw).trim().toUpperCase(Locale.ROOT);
    if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT")) {
      throw new PinnedHttpException("MOBILE_PINNED_HTTP_METHOD_INVALID", "同步请求方式无效");
    }
    return method;
  }

  private static boolean allowsRequestBody(String method) {
    return method.equals("POST") || method.equals("PUT");
  }

  private static int timeoutFrom(Integer value, int fallback) {
    // Examples: null or 500 gives the fallback, 5000 stays 5000, and 90000 is capped at 60000.
    return value == null || value < 1_000 ? fallback : Math.min(value, MAX_TIMEOUT_MS);
  }

  private static URL validateUrl(String address) throws PinnedHttpException {
    if (!NetGuards.isLanHttpsUrl(address)) {
      throw new PinnedHttpException("MOBILE_PINNED_HTTP_URL_INVALID", "桌面端同步地址无效");
    }
    try {
      return new URL(address);
    } catch (Exception failure) {
      throw new PinnedHttpException("MOBILE_PINNED_HTTP_URL_INVALID", "桌面端同步地址无效");
    }
  }

  private static void applyHeaders(HttpsURLConnection connection, JSObject headers) throws PinnedHttpException {
    if (headers == null) return;
    int count = 0;
    Iterator<String> keys = headers.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      // optString converts non-string JSON values, such as numbers, to their string form before
      // validation.
      String value = headers.optString(key, "");
      if (!NetGuards.headerNameAllowed(key, FORBIDDEN_HEADERS) || !NetGuards.headerValueAllowed(value)) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_HEADER_INVALID", "同步请求头无效");
      }
      // The count is checked after each header is validated, so the 33rd valid header causes a
      // reject before any request body is written.
      if (++count > 32) throw new PinnedHttpException("MOBILE_PINNED_HTTP_HEADER_INVALID", "同步请求头数量过多");
      connection.setRequestProperty(key, value);
    }
  }

  private static byte[] readBounded(InputStream input, long limit) throws PinnedHttpException, IOException {
    // Try-with-resources closes the caller's stream. Checking the limit before writing keeps at
    // most limit bytes buffered; a 16 MiB body plus one byte fails on the read that crosses the
    // limit.
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      int read;
      while ((read = source.read(buffer)) != -1) {
        total += read;
        if (total > limit) throw new PinnedHttpException("MOBILE_PINNED_HTTP_RESPONSE_TOO_LARGE", "桌面端返回内容超过大小限制");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /** 流式写入文件（32KB缓冲），上限 MAX_FILE_BYTES；失败由调用方删除残片。 */
  private static long streamToFile(InputStream input, File target) throws PinnedHttpException, IOException {
    // A null error stream still produces an empty file, so the rename and later chunk reads work
    // with size 0.
    if (input == null) {
      new FileOutputStream(target).close();
      return 0;
    }
    try (InputStream source = input; FileOutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[32 * 1024];
      long total = 0;
      int read;
      while ((read = source.read(buffer)) != -1) {
        total += read;
        if (total > MAX_FILE_BYTES) throw new PinnedHttpException("MOBILE_PINNED_HTTP_RESPONSE_TOO_LARGE", "桌面端返回内容超过大小限制");
        output.write(buffer, 0, read);
      }
      // 关闭前落盘
      output.getFD().sync();
      return total;
    }
  }

  /** 私有临时目录（cacheDir 下）。 */
  private File tempDir() throws PinnedHttpException {
    // Lives under the app's cache directory, which load empties at start and deleteFile targets.
    File dir = new File(getContext().getCacheDir(), TEMP_DIR_NAME);
    if (!dir.exists() && !dir.mkdirs()) {
      throw new PinnedHttpException("MOBILE_PINNED_HTTP_FILE_INVALID", "无法创建下载缓存目录");
    }
    return dir;
  }

  /** 校验临时文件路径（必须位于临时目录内且为普通文件）。 */
  private File tempFileFor(String path) throws PinnedHttpException {
    File dir = tempDir();
    File file = new File(path == null ? "" : path);
    // isFile also rejects directories and paths that no longer exist.
    if (!NetGuards.pathInside(dir, file) || !file.isFile()) {
      throw new PinnedHttpException("MOBILE_PINNED_HTTP_FILE_INVALID", "下载文件路径无效");
    }
    return file;
  }

  private void reportHandshake(PluginCall call, SSLHandshakeException failure) {
    // A pin mismatch is reported separately so the user is told the certificate differs from the
    // pairing, rather than shown a generic TLS error.
    if (hasCertificatePinMismatch(failure)) {
      call.reject(
        "桌面端证书与扫码配对信息不一致",
        "MOBILE_PINNED_HTTP_CERTIFICATE_MISMATCH"
      );
    } else {
      Log.w(TAG, "Pinned TLS handshake failed before certificate pin confirmation");
      call.reject(
        "无法与桌面端建立安全连接，请重新扫描桌面端二维码后重试",
        "MOBILE_PINNED_HTTP_TLS_HANDSHAKE_FAILED"
      );
    }
  }

  private static boolean hasCertificatePinMismatch(Throwable failure) {
    Throwable current = failure;
    // The TLS stack may wrap the trust manager's exception, so this walks the cause chain up to 12
    // levels, stopping at null.
    for (int depth = 0; current != null && depth < 12; depth += 1, current = current.getCause()) {
      if (current instanceof CertificatePinMismatchException) return true;
    }
    return false;
  }

  private static SSLSocketFactory socketFactoryFor(String fingerprint) throws PinnedHttpException,
    KeyManagementException, NoSuchAlgorithmException {
    // Lowercasing lets "AB:CD" and "ab:cd" share one cache entry, while the trust manager still
    // receives the fingerprint as given.
    String key = fingerprint == null ? "" : fingerprint.toLowerCase(Locale.ROOT);
    synchronized (FACTORIES) {
      SSLSocketFactory existing = FACTORIES.get(key);
      if (existing != null) return existing;
      SSLContext context = SSLContext.getInstance("TLS");
      // Null key managers mean no client certificate is offered, and only the pin trust manager
      // decides on the server.
      context.init(null, new TrustManager[] { new CertificatePinTrustManager(fingerprint) }, new SecureRandom());
      SSLSocketFactory factory = context.getSocketFactory();
      FACTORIES.put(key, factory);
      return factory;
    }
  }

  /**
   * Created once per cached factory; the expected bytes are fixed at construction.
   */
  private static final class CertificatePinTrustManager implements X509TrustManager {
    private final byte[] expected;

    CertificatePinTrustManager(String fingerprint) throws PinnedHttpException {
      byte[] normalized = NetGuards.normalizeFingerprint(fingerprint);
      if (normalized == null) {
        throw new PinnedHttpException("MOBILE_PINNED_HTTP_FINGERPRINT_INVALID", "桌面端证书指纹无效");
      }
      expected = normalized;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // Only server certificates are checked through this manager, so any client-side check fails.
      throw new CertificateException("client certificates are not supported");
    }

    // 对叶证书的完整编码做 SHA-256，与配对时的指纹比对。
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (chain == null || chain.length == 0 || chain[0] == null) {
        throw new CertificateException("missing server certificate");
      }
      try {
        // Only chain[0] is hashed, using its DER encoding; the other chain entries are not
        // examined here.
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded());
        if (!NetGuards.bytesEqual(expected, actual)) throw new CertificatePinMismatchException();
      } catch (CertificateException failure) {
        throw failure;
      } catch (Exception failure) {
        throw new CertificateException("unable to verify server certificate", failure);
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // An empty array tells the TLS stack that no CA issuers are advertised.
      return new X509Certificate[0];
    }
  }

  /**
   * A marker subtype that lets reportHandshake tell a fingerprint mismatch apart from other
   * handshake failures.
   */
  private static final class CertificatePinMismatchException extends CertificateException {
    CertificatePinMismatchException() {
      super("pinned certificate does not match");
    }
  }

  /**
   * Carries the MOBILE_PINNED_HTTP_* code that each handler passes to call.reject next to the
   * message.
   */
  private static final class PinnedHttpException extends Exception {
    final String code;
    PinnedHttpException(String code, String message) {
      super(message);
      this.code = code;
    }
  }
}
