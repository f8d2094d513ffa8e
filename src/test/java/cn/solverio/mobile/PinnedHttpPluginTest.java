/*
 * Tests the PinnedHttp plugin against a LocalHttps server, pinned by the server certificate's
 * SHA-256 fingerprint. Each test gets a fresh server with /sync answering JSON and a freshly
 * started MainActivity. They cover a normal exchange, certificate and input refusals, redirect
 * refusal and body handling. They also cover responses saved to cache files and read back in
 * chunks. The server's requests list shows what actually reached the server.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedHttpPluginTest {
    private LocalHttps desktop;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        desktop = new LocalHttps();
        desktop.on("/sync", 200, "application/json", "{\"ok\":1}".getBytes());
        activity = Page.start();
    }

    @After
    public void tearDown() {
        desktop.close();
    }

    /**
     * Starts from url, method and the true fingerprint, lets the extra pairs override or add keys,
     * and returns the reject code; Page.code fails the test if the call resolved.
     */
    private String request(String method, Object... more) throws Exception {
        JSONObject data = Page.json("url", desktop.url("/sync"), "method", method, "fingerprint", desktop.fingerprint());
        for (int i = 0; i < more.length; i += 2) data.put((String) more[i], more[i + 1]);
        return Page.code(Page.call(activity, "PinnedHttp", "request", data));
    }

    @Test
    public void requestReachesThePinnedDesktop() throws Exception {
        JSONObject answer = Page.data(Page.call(activity, "PinnedHttp", "request",
            Page.json("url", desktop.url("/sync"), "fingerprint", desktop.fingerprint().replace(":", "").toLowerCase())));
        assertEquals(200, answer.getInt("status"));
        assertEquals("{\"ok\":1}", new String(Base64.decode(answer.getString("body_base64"), 0), StandardCharsets.UTF_8));
        assertEquals("application/json", answer.getString("content_type"));
        // A 404 still resolves with its status and body rather than rejecting.
        JSONObject missing = Page.data(Page.call(activity, "PinnedHttp", "request",
            Page.json("url", desktop.url("/gone"), "fingerprint", desktop.fingerprint())));
        assertEquals(404, missing.getInt("status"));
        assertEquals("not here", new String(Base64.decode(missing.getString("body_base64"), 0), StandardCharsets.UTF_8));
    }

    @Test
    public void otherCertificateIsRefused() throws Exception {
        // Replaces the first hex pair, so the fingerprint no longer matches the certificate while
        // keeping its format valid.
        String other = "AA" + desktop.fingerprint().substring(2);
        assertEquals("MOBILE_PINNED_HTTP_CERTIFICATE_MISMATCH", request("GET", "fingerprint", other));
        assertEquals("MOBILE_PINNED_HTTP_FINGERPRINT_INVALID", request("GET", "fingerprint", "abc"));
        // The server saw no request: neither refusal reached the HTTP exchange.
        assertTrue(desktop.requests.isEmpty());
    }

    @Test
    public void badRequestsAreRefusedBeforeSending() throws Exception {
        // A Host header and a value containing CR LF are both refused as header errors.
        assertEquals("MOBILE_PINNED_HTTP_HEADER_INVALID", request("GET", "headers", Page.json("Host", "elsewhere")));
        assertEquals("MOBILE_PINNED_HTTP_HEADER_INVALID", request("GET", "headers", Page.json("X-Note", "a\r\nInjected: 1")));
        assertEquals("MOBILE_PINNED_HTTP_METHOD_INVALID", request("DELETE"));
        // A plain http URL is refused.
        assertEquals("MOBILE_PINNED_HTTP_URL_INVALID", request("GET", "url", "http://127.0.0.1/sync"));
        assertTrue(desktop.requests.isEmpty());
    }

    @Test
    public void redirectIsRefused() throws Exception {
        // The route is replaced with a 302 that has no body and a Location header pointing back at
        // this server.
        desktop.on("/sync", 302, null, new byte[0], "Location", desktop.url("/other"));
        assertEquals("MOBILE_PINNED_HTTP_REDIRECT_FORBIDDEN", request("GET"));
    }

    @Test
    public void getDropsTheBodyWhilePostSendsIt() throws Exception {
        Page.data(Page.call(activity, "PinnedHttp", "request",
            Page.json("url", desktop.url("/sync"), "method", "GET", "body", "dropped", "fingerprint", desktop.fingerprint())));
        Page.data(Page.call(activity, "PinnedHttp", "request", Page.json("url", desktop.url("/sync"), "method", "POST",
            "body", "sent", "headers", Page.json("Content-Type", "text/plain"), "fingerprint", desktop.fingerprint())));
        // GET is recorded with an empty body, hence the trailing space after "GET /sync"; POST
        // carries "sent".
        assertEquals("[GET /sync , POST /sync sent]", desktop.requests.toString());
    }

    @Test
    public void bodySavedToFileIsReadInChunksAndDeleted() throws Exception {
        desktop.on("/file", 200, "application/octet-stream", "0123456789".getBytes());
        JSONObject saved = Page.data(Page.call(activity, "PinnedHttp", "requestToFile",
            Page.json("url", desktop.url("/file"), "fingerprint", desktop.fingerprint())));
        assertEquals(10, saved.getLong("size"));
        String path = saved.getString("path");
        // Saved files go into the pinned-http-files directory under the cache dir.
        assertEquals(new File(activity.getCacheDir(), "pinned-http-files").getCanonicalPath(), new File(path).getParentFile().getCanonicalPath());
        // Offset 6, length 3 of "0123456789" gives "678" and next offset 9; eof is false because 9
        // is less than the size of 10.
        JSONObject chunk = Page.data(Page.call(activity, "PinnedHttp", "readFileChunk", Page.json("path", path, "offset", 6, "length", 3)));
        assertEquals("678", new String(Base64.decode(chunk.getString("data_base64"), 0)));
        assertEquals(9, chunk.getLong("next_offset"));
        assertEquals(false, chunk.opt("eof"));
        // An offset past the end returns no data, and next_offset is set to the size, 10, with eof
        // true.
        JSONObject past = Page.data(Page.call(activity, "PinnedHttp", "readFileChunk", Page.json("path", path, "offset", 50)));
        assertEquals("", past.getString("data_base64"));
        assertEquals(10, past.getLong("next_offset"));
        assertEquals(true, past.opt("eof"));
        // A path in the files dir, outside the download directory, is refused.
        assertEquals("MOBILE_PINNED_HTTP_FILE_INVALID", Page.code(Page.call(activity, "PinnedHttp", "readFileChunk",
            Page.json("path", new File(activity.getFilesDir(), "x.bin").getPath()))));
        Page.data(Page.call(activity, "PinnedHttp", "deleteFile", Page.json("path", path)));
        assertFalse(new File(path).exists());
    }

    @Test
    public void leftoverFilesAreRemovedWhenThePluginLoads() throws Exception {
        // createNewFile needs this directory to exist already.
        File dir = new File(activity.getCacheDir(), "pinned-http-files");
        File leftover = new File(dir, "download-old.bin");
        assertTrue(leftover.createNewFile());
        // A second start loads the plugin again, and that load clears what is in the directory.
        Page.start();
        assertFalse(leftover.exists());
    }
}
