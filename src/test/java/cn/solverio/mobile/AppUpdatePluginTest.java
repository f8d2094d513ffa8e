/*
 * Robolectric tests driving the AppUpdate Capacitor plugin through the page bridge: getInfo,
 * fetchManifest, download with hash, size and progress checks, busy and cancel handling,
 * verifyApk, install and cleanup. Before each test a local HTTPS server serves a manifest and a
 * random 300,000-byte APK, and a fresh MainActivity starts. Page helpers call plugin methods and
 * return either the result data or the error code. Downloads land in the app-update folder under
 * the cache directory, and the tests check that it is empty after failures.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The update server is a local HTTPS server whose certificate the device trusts. Robolectric's package manager can't
 * parse an APK's signatures on this JVM, so what it answers for the archive and the installed app's signers is given.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePluginTest {
    /**
     * Static, but refilled in setUp from seed 7, so every test serves the same bytes and
     * sha256(APK) stays the same value.
     */
    private static final byte[] APK = new byte[300_000];
    private LocalHttps server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        new java.util.Random(7).nextBytes(APK);
        server = new LocalHttps();
        server.trustedByDevice();
        server.on("/manifest.json", 200, "application/json", "{\"version_code\":30400}".getBytes());
        server.on("/app.apk", 200, "application/vnd.android.package-archive", APK);
        activity = Page.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Uses the app's own hex encoder, so the digest string comes in the form download accepts
        // for a match.
        return NetGuards.bytesToHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private JSObject fetch(String... urls) {
        // The URLs go as one JSON array under "urls", tried in order by fetchManifest.
        return Page.call(activity, "AppUpdate", "fetchManifest", Page.json("urls", new JSONArray(List.of(urls))));
    }

    private CompletableFuture<JSObject> download(String url, String sha, long size) {
        // Returns the pending answer without waiting; version_code 30400 is what names the saved
        // file update-30400.apk.
        return Page.send(activity, "AppUpdate", "download", Page.json("url", url, "sha256", sha, "size", size, "version_code", 30400));
    }

    /** A download sent once the previous one has let go of the download slot, which it does just after answering. */
    private String downloadRejected(String url, String sha, long size) throws Exception {
        // Retries every 10 ms only while the answer is APP_UPDATE_BUSY; any other code, success
        // included, ends the loop and is returned.
        String code;
        while ("APP_UPDATE_BUSY".equals(code = Page.code(Page.await(download(url, sha, size))))) Thread.sleep(10);
        return code;
    }

    private File downloaded() throws Exception {
        // One complete download of the real APK with its true hash and size; the answer's "path"
        // names the saved file.
        return new File(Page.data(Page.await(download(server.url("/app.apk"), sha256(APK), APK.length))).getString("path"));
    }

    @Test
    public void getInfoReportsTheInstalledVersion() throws Exception {
        JSONObject info = Page.data(Page.call(activity, "AppUpdate", "getInfo", null));
        assertEquals("cn.solverio.mobile", info.getString("package"));
        // The installed app reports 30300 and version name "3.3", below the manifest's 30400,
        // which the verify test relies on for "newer".
        assertEquals(30300, info.getLong("version_code"));
        assertEquals("3.3", info.getString("version_name"));
        // The SDK level the test environment runs under is reported as 35.
        assertEquals(35, info.getInt("sdk"));
    }

    @Test
    public void fetchManifestTakesTheFirstUrlThatAnswers() throws Exception {
        // /missing has no route and /moved redirects to the manifest, so the first URL fails, the
        // second is followed, and the final URL is reported.
        server.on("/moved", 302, null, new byte[0], "Location", "/manifest.json");
        JSONObject found = Page.data(fetch(server.url("/missing"), server.url("/moved")));
        assertEquals(server.url("/manifest.json"), found.getString("url"));
        assertEquals("{\"version_code\":30400}", found.getString("body"));
    }

    @Test
    public void fetchManifestRefusesPlainHttpUserInfoAndTooLargeManifests() throws Exception {
        // A redirect to plain http is refused even when the chain began on https.
        server.on("/downgrade", 302, null, new byte[0], "Location", "http://127.0.0.1:1/manifest.json");
        assertEquals("APP_UPDATE_URL_INVALID", Page.code(fetch(server.url("/downgrade"))));
        // A URL carrying user info before the host is refused.
        assertEquals("APP_UPDATE_URL_INVALID", Page.code(fetch(server.url("/manifest.json").replace("https://", "https://me@"))));
        assertEquals("APP_UPDATE_URL_INVALID", Page.code(fetch(server.url("/manifest.json").replace("https", "http"))));
        // A 65 KiB body is over the manifest size limit and gets APP_UPDATE_MANIFEST_INVALID
        // rather than a URL error.
        server.on("/huge", 200, "application/json", new byte[65 * 1024]);
        assertEquals("APP_UPDATE_MANIFEST_INVALID", Page.code(fetch(server.url("/huge"))));
    }

    @Test
    public void downloadSavesTheCheckedApkAndReportsProgress() throws Exception {
        List<JSObject> progress = new CopyOnWriteArrayList<>();
        // Progress events may arrive on another thread, hence the copy-on-write list.
        activity.getBridge().addListener("AppUpdate", "downloadProgress", progress::add);
        File apk = downloaded();
        assertEquals("update-30400.apk", apk.getName());
        assertEquals(APK.length, apk.length());
        // The last progress event reports 100 percent and all 300,000 bytes received.
        assertEquals(100, progress.get(progress.size() - 1).getInt("percent"));
        assertEquals(APK.length, progress.get(progress.size() - 1).getLong("received"));
    }

    @Test
    public void mismatchedDownloadsLeaveNothingBehind() throws Exception {
        // The hash of a single zero byte can't match, so the finished download is rejected.
        assertEquals("APP_UPDATE_HASH_MISMATCH", downloadRejected(server.url("/app.apk"), sha256(new byte[1]), APK.length));
        // The declared size is one byte short of what the server sends, so the download is
        // rejected.
        assertEquals("APP_UPDATE_SIZE_MISMATCH", downloadRejected(server.url("/app.apk"), sha256(APK), APK.length - 1));
        // A plain http URL is refused before anything is fetched.
        assertEquals("APP_UPDATE_URL_INVALID", downloadRejected("http://127.0.0.1/app.apk", sha256(APK), APK.length));
        File dir = new File(activity.getCacheDir(), "app-update");
        // list() returns null for a missing folder, so this passes only when the folder exists and
        // holds nothing after the three rejections.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void runningDownloadIsBusyForOthersAndCanBeCancelled() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The handler declares the full length but sends only the first 1000 bytes, then blocks
        // for up to 10 s, so the download stays in progress.
        server.on("/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK, 0, 1000);
                out.flush();
                started.countDown();
                release.await(10, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        });
        CompletableFuture<JSObject> slow = download(server.url("/slow.apk"), sha256(APK), APK.length);
        // Waits until the first bytes are flushed, so the first download holds the slot before the
        // second is sent.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // While the slow download runs, a second one is answered APP_UPDATE_BUSY at once.
        assertEquals("APP_UPDATE_BUSY", Page.code(Page.await(download(server.url("/app.apk"), sha256(APK), APK.length))));
        // cancelDownload answers with data, and the pending slow download then resolves with
        // APP_UPDATE_CANCELLED.
        Page.data(Page.call(activity, "AppUpdate", "cancelDownload", null));
        assertEquals("APP_UPDATE_CANCELLED", Page.code(Page.await(slow)));
        // Releases the blocked handler so the server thread can end; write errors after the client
        // has gone are swallowed by the empty catch.
        release.countDown();
        // The partly written file is removed after the cancel.
        assertEquals(0, new File(activity.getCacheDir(), "app-update").list().length);
    }

    /**
     * Builds a SigningInfo whose current and past signers are the one Signature made from the
     * given hex string.
     */
    private SigningInfo signedBy(String certificate) {
        SigningInfo info = new SigningInfo();
        Signature[] signatures = {new Signature(certificate)};
        shadowOf(info).setSignatures(signatures);
        shadowOf(info).setPastSigningCertificates(signatures);
        return info;
    }

    private JSONObject verify(File apk, long versionCode) throws Exception {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The installed app's signer is set to the same certificate the archive gets below.
        packages.getInternalMutablePackageInfo("cn.solverio.mobile").signingInfo = signedBy("0a0b0c");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "cn.solverio.mobile";
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy("0a0b0c");
        // The archive info is keyed by canonical path, while verifyApk receives getPath, so the
        // lookup matches when the plugin asks with the canonical form or the two paths coincide.
        packages.setPackageArchiveInfo(apk.getCanonicalPath(), archive);
        return Page.data(Page.call(activity, "AppUpdate", "verifyApk", Page.json("path", apk.getPath())));
    }

    @Test
    public void verifyApkChecksPackageVersionAndSigner() throws Exception {
        File apk = downloaded();
        // Same package, version 30400 above the installed 30300, and the same signer, so every
        // check and "ok" is true.
        JSONObject result = verify(apk, 30400);
        for (String key : new String[]{"package_match", "newer", "signature_match", "ok"}) assertEquals(key, true, result.get(key));
        // At 30300 the archive equals the installed version, so it is not newer and "ok" is false.
        JSONObject same = verify(apk, 30300);
        assertEquals(false, same.get("newer"));
        assertEquals(false, same.get("ok"));
    }

    @Test
    public void installOpensTheInstallerOrAsksForInstallPermission() throws Exception {
        File apk = downloaded();
        // Without install permission the call fails with its own code and opens the system screen
        // for allowing unknown app sources.
        JSObject refused = Page.call(activity, "AppUpdate", "install", Page.json("path", apk.getPath()));
        assertEquals("APP_UPDATE_NEEDS_INSTALL_PERMISSION", Page.code(refused));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        // Once the shadow package manager allows install requests, install opens the package
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Page.data(Page.call(activity, "AppUpdate", "install", Page.json("path", apk.getPath())));
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The APK is handed out as a content URI through the app's FileProvider under the
        // app_update path, never as a file path.
        assertEquals("content://cn.solverio.mobile.fileprovider/app_update/update-30400.apk", installer.getData().toString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // cleanup deletes the downloaded APK.
        Page.data(Page.call(activity, "AppUpdate", "cleanup", null));
        assertFalse(apk.exists());
    }

    @Test
    public void pathsOutsideTheUpdateFolderOrNotApkAreRefused() throws Exception {
        // Named like a download, but outside the app-update folder.
        File outside = new File(activity.getFilesDir(), "update-1.apk");
        assertTrue(outside.createNewFile());
        // Inside the app-update folder, but not an .apk file.
        File notApk = new File(downloaded().getParentFile(), "notes.txt");
        assertTrue(notApk.createNewFile());
        for (File file : new File[]{outside, notApk}) {
            // Both verifyApk and install refuse each file with APP_UPDATE_URL_INVALID.
            assertEquals("APP_UPDATE_URL_INVALID", Page.code(Page.call(activity, "AppUpdate", "verifyApk", Page.json("path", file.getPath()))));
            assertEquals("APP_UPDATE_URL_INVALID", Page.code(Page.call(activity, "AppUpdate", "install", Page.json("path", file.getPath()))));
        }
    }
}
