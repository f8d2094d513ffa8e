/*
 * A Capacitor plugin that gives the web layer the steps of an in-app update: reading the installed
 * version, fetching a manifest body from the first working HTTPS URL, downloading an APK into a
 * cache subdirectory under size and SHA-256 checks, comparing that APK with the installed package,
 * and opening the system installer. Network work runs on one worker thread, so manifest fetches
 * and downloads queue behind each other. The downloading flag, cancelRequested and activeDownload
 * are shared between that worker and the plugin methods so that a download can be cancelled or
 * blocked from starting twice. The intended order is fetchManifest, download, verifyApk, then
 * install, with cleanup clearing cached files. Failures reach the caller as rejection codes
 * carried by UpdateException.
 */
package cn.solverio.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * 400 MiB, i.e. 419,430,400 bytes; checked against the caller's declared size, the
     * Content-Length header and the running byte count.
     */
    private static final long MAX_APK_BYTES = 400L * 1024 * 1024;
    /**
     * 64 KiB, i.e. 65,536 bytes; a larger manifest body fails with APP_UPDATE_MANIFEST_INVALID.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * The redirect loops run MAX_REDIRECTS + 1 times, so at most 4 requests are made and the last
     * one must not be a redirect.
     */
    private static final int MAX_REDIRECTS = 3;
    private static final String UPDATE_DIR = "app-update";

    /**
     * A single thread means a second fetch or download waits until the current task ends.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Taken with compareAndSet in download and released in the worker's finally block, so only one
     * download runs at a time.
     */
    private final AtomicBoolean downloading = new AtomicBoolean(false);
    /**
     * Volatile because plugin methods write it on the bridge thread while the worker loop reads
     * it.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Published so cancelDownload and handleOnDestroy can disconnect the live connection from
     * another thread; null when no download is in progress.
     */
    private volatile HttpURLConnection activeDownload = null;

    @Override
    protected void handleOnDestroy() {
        // The flag is set before the disconnect so that the resulting IOException in the worker is
        // reported as a cancellation.
        cancelRequested = true;
        HttpURLConnection active = activeDownload;
        if (active != null) active.disconnect();
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            Context context = getContext();
            // No signing data is needed here, so the cheaper lookup is used.
            PackageInfo info = packageInfo(context, context.getPackageName(), false);
            JSObject result = new JSObject();
            result.put("package", context.getPackageName());
            result.put("version_name", info.versionName == null ? "" : info.versionName);
            result.put("version_code", versionCode(info));
            result.put("sdk", Build.VERSION.SDK_INT);
            // Before Android O (API 26) there is no per-app install permission, so true is
            // reported.
            result.put("can_install", Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("读取本机版本信息失败", "APP_UPDATE_INFO_FAILED");
        }
    }

    @PluginMethod
    public void fetchManifest(PluginCall call) {
        JSArray urls = call.getArray("urls");
        if (urls == null || urls.length() == 0) {
            call.reject("更新地址无效，已取消", "APP_UPDATE_URL_INVALID");
            return;
        }
        executor.execute(() -> {
            // Holds the code of the latest failure, so the rejection reflects the last URL tried;
            // e.g. with [a, b] where a returns 404 and b times out, the code is
            // APP_UPDATE_NETWORK.
            String lastCode = "APP_UPDATE_NETWORK";
            for (int i = 0; i < urls.length(); i++) {
                String url;
                try {
                    url = urls.getString(i);
                } catch (Exception skip) {
                    continue;
                }
                try {
                    String[] result = fetchText(url);
                    JSObject response = new JSObject();
                    // The final URL after redirects, which can differ from the entry that was
                    // requested.
                    response.put("url", result[0]);
                    response.put("body", result[1]);
                    call.resolve(response);
                    return;
                } catch (UpdateException e) {
                    lastCode = e.code;
                } catch (Exception e) {
                    lastCode = "APP_UPDATE_NETWORK";
                }
            }
            call.reject("网络不稳定，暂时无法获取更新，稍后再试", lastCode);
        });
    }

    @PluginMethod
    public void download(PluginCall call) {
        String urlText = call.getString("url", "");
        // Lower-casing lets upper-case hex from the caller pass the check; a null value becomes
        // the string "null" and fails the pattern.
        String sha256 = String.valueOf(call.getString("sha256", "")).toLowerCase(Locale.ROOT);
        long expectedSize = PluginNumbers.longValue(call, "size", 0L);
        Integer rawVersionCode = call.getInt("version_code", 0);
        // The version code only names the output file, e.g. 42 gives update-42.apk.
        int versionCode = rawVersionCode == null ? 0 : rawVersionCode;
        if (!sha256.matches("^[0-9a-f]{64}$")) {
            call.reject("更新信息不完整，已取消", "APP_UPDATE_HASH_INVALID");
            return;
        }
        // A missing or zero size is rejected along with anything above 400 MiB, so the later
        // percent division never divides by zero.
        if (expectedSize <= 0 || expectedSize > MAX_APK_BYTES) {
            call.reject("安装包异常过大，已取消", "APP_UPDATE_TOO_LARGE");
            return;
        }
        final URL url;
        try {
            url = httpsUrl(urlText);
        } catch (Exception e) {
            call.reject("更新地址无效，已取消", "APP_UPDATE_URL_INVALID");
            return;
        }
        // Validation runs before the flag is taken, so an early rejection never leaves it set; a
        // second call while one is running gets APP_UPDATE_BUSY.
        if (!downloading.compareAndSet(false, true)) {
            call.reject("正在下载中，请稍候", "APP_UPDATE_BUSY");
            return;
        }
        // Clears a cancel left over from an earlier request so it does not stop this new download.
        cancelRequested = false;
        executor.execute(() -> {
            File partial = null;
            try {
                File dir = updateDir();
                // Deletes earlier APK and .part files, so an older download is not kept next to
                // the new one.
                cleanDirectory(dir);
                File destination = new File(dir, "update-" + versionCode + ".apk");
                // Bytes go to the .part file first, and the .apk name appears only after the size
                // and hash checks pass.
                partial = new File(dir, destination.getName() + ".part");
                downloadTo(url, partial, sha256, expectedSize);
                // Any file already holding the destination name is removed before the rename; a
                // failed delete or rename is reported as APP_UPDATE_STORAGE.
                if (destination.exists() && !destination.delete()) {
                    throw new UpdateException("APP_UPDATE_STORAGE");
                }
                if (!partial.renameTo(destination)) throw new UpdateException("APP_UPDATE_STORAGE");
                JSObject result = new JSObject();
                result.put("path", destination.getAbsolutePath());
                result.put("size", destination.length());
                result.put("sha256", sha256);
                call.resolve(result);
            } catch (UpdateException e) {
                if (partial != null) partial.delete();
                call.reject("下载更新包失败", e.code);
            } catch (IOException e) {
                if (partial != null) partial.delete();
                // A disconnect from cancelDownload usually surfaces as an IOException in the read,
                // so cancelRequested tells a user cancel from a network fault.
                call.reject(cancelRequested ? "已取消下载" : "下载更新包失败", cancelRequested ? "APP_UPDATE_CANCELLED" : "APP_UPDATE_NETWORK");
            } catch (Exception e) {
                if (partial != null) partial.delete();
                call.reject("下载更新包失败", "APP_UPDATE_NETWORK");
            } finally {
                // Released on every outcome so a later download can start.
                downloading.set(false);
            }
        });
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // The worker checks this flag after each chunk, and the disconnect also wakes a read
        // blocked on the socket. The call resolves at once; the download call itself receives the
        // cancellation rejection.
        cancelRequested = true;
        HttpURLConnection active = activeDownload;
        if (active != null) active.disconnect();
        call.resolve();
    }

    @PluginMethod
    public void verifyApk(PluginCall call) {
        try {
            // updateFile accepts only .apk files inside the update cache directory.
            File apk = updateFile(call.getString("path", ""));
            Context context = getContext();
            PackageManager pm = context.getPackageManager();
            PackageInfo downloaded = archiveInfo(pm, apk);
            JSObject result = new JSObject();
            // getPackageArchiveInfo returns null for a file it can't parse; the call then resolves
            // with every check false instead of rejecting.
            if (downloaded == null) {
                result.put("package_match", false);
                result.put("newer", false);
                result.put("signature_match", false);
                result.put("ok", false);
                call.resolve(result);
                return;
            }
            PackageInfo current = packageInfo(context, context.getPackageName(), true);
            boolean packageMatch = context.getPackageName().equals(downloaded.packageName);
            // Strictly greater, so the same version code gives newer = false.
            boolean newer = versionCode(downloaded) > versionCode(current);
            // Signers are compared only when the package names match; a match needs at least one
            // certificate hash in common.
            boolean signatureMatch = packageMatch && signaturesIntersect(signers(current), signers(downloaded));
            result.put("package_match", packageMatch);
            result.put("newer", newer);
            result.put("signature_match", signatureMatch);
            result.put("version_code", versionCode(downloaded));
            result.put("version_name", downloaded.versionName == null ? "" : downloaded.versionName);
            result.put("ok", packageMatch && newer && signatureMatch);
            call.resolve(result);
        } catch (UpdateException e) {
            call.reject("校验安装包失败", e.code);
        } catch (Exception e) {
            call.reject("校验安装包失败", "APP_UPDATE_VERIFY_FAILED");
        }
    }

    @PluginMethod
    public void install(PluginCall call) {
        try {
            File apk = updateFile(call.getString("path", ""));
            Context context = getContext();
            // From API 26 the user must allow this app to install packages; the matching settings
            // screen is opened and the call rejects so the user can retry after granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                call.reject("请在系统设置里允许本应用安装应用，返回后再点“安装”", "APP_UPDATE_NEEDS_INSTALL_PERMISSION");
                return;
            }
            // The authority is the package name plus ".fileprovider"; if no such provider serves
            // this file, getUriForFile throws and the call rejects with APP_UPDATE_INSTALL_FAILED.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, and NEW_TASK lets
            // startActivity work from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            // Resolves once the installer is launched; the install result is not reported back.
            call.resolve();
        } catch (UpdateException e) {
            call.reject("安装包无效", e.code);
        } catch (Exception e) {
            call.reject("打开系统安装界面失败", "APP_UPDATE_INSTALL_FAILED");
        }
    }

    @PluginMethod
    public void cleanup(PluginCall call) {
        try {
            // Skipped during a download so its .part file stays; the call resolves in every case,
            // errors included.
            if (!downloading.get()) cleanDirectory(updateDir());
            call.resolve();
        } catch (Exception ignored) {
            call.resolve();
        }
    }

    /**
     * Returns the final URL and the body decoded as UTF-8. Each hop goes through httpsUrl again,
     * so a redirect to plain http fails with APP_UPDATE_URL_INVALID.
     */
    private String[] fetchText(String rawUrl) throws UpdateException, IOException {
        String current = rawUrl;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            URL url = httpsUrl(current);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                int status = connection.getResponseCode();
                // Every 3xx status, 304 included, is handled as a redirect.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) throw new UpdateException("APP_UPDATE_NETWORK");
                    // The Location value is resolved against the current URL, so a relative
                    // "/v2/m.json" keeps the current scheme and host.
                    current = new URL(url, location).toString();
                    continue;
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) throw new UpdateException("APP_UPDATE_NOT_FOUND");
                if (status < 200 || status >= 300) throw new UpdateException("APP_UPDATE_NETWORK");
                try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        // Checked after each write, so a body of exactly 65,536 bytes passes and
                        // 65,537 fails.
                        if (out.size() > MAX_MANIFEST_BYTES) throw new UpdateException("APP_UPDATE_MANIFEST_INVALID");
                    }
                    return new String[]{url.toString(), new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)};
                }
            } finally {
                connection.disconnect();
            }
        }
        // Reached only when every allowed request returned a redirect.
        throw new UpdateException("APP_UPDATE_NETWORK");
    }

    /**
     * The first URL was already checked by download; each redirect target is checked again by
     * httpsUrl before it is requested.
     */
    private void downloadTo(URL url, File destination, String expectedSha256, long expectedSize) throws UpdateException, IOException, NoSuchAlgorithmException {
        URL current = url;
        for (int redirect = 0; redirect <= MAX_REDIRECTS; redirect++) {
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            try {
                // Set before the request is sent, so a cancel can also break a connect or a wait
                // for the response code.
                activeDownload = connection;
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null || location.isEmpty()) throw new UpdateException("APP_UPDATE_NETWORK");
                    current = httpsUrl(new URL(current, location).toString());
                    continue;
                }
                if (status == HttpURLConnection.HTTP_NOT_FOUND) throw new UpdateException("APP_UPDATE_NOT_FOUND");
                if (status < 200 || status >= 300) throw new UpdateException("APP_UPDATE_NETWORK");
                // -1 when the header is missing, in which case only the running byte count limits
                // the size.
                long contentLength = connection.getContentLengthLong();
                if (contentLength > MAX_APK_BYTES) throw new UpdateException("APP_UPDATE_TOO_LARGE");
                // When a length is declared, it must equal the expected size exactly.
                if (contentLength > 0 && contentLength != expectedSize) throw new UpdateException("APP_UPDATE_SIZE_MISMATCH");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long received = 0;
                long lastNotifiedAt = 0;
                int lastPercent = -1;
                try {
                    try (InputStream inputStream = connection.getInputStream();
                            FileOutputStream file = new FileOutputStream(destination)) {
                        byte[] buffer = new byte[32 * 1024];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            // Checked once per 32 KiB chunk, so a cancel stops the loop at the
                            // next read even if the disconnect alone does not.
                            if (cancelRequested) throw new UpdateException("APP_UPDATE_CANCELLED");
                            received += read;
                            // Stops as soon as one byte too many arrives, e.g. 1,000,001 bytes
                            // against an expected 1,000,000.
                            if (received > expectedSize || received > MAX_APK_BYTES) throw new UpdateException("APP_UPDATE_SIZE_MISMATCH");
                            digest.update(buffer, 0, read);
                            file.write(buffer, 0, read);
                            long now = System.currentTimeMillis();
                            // Whole percent, e.g. 524,288 of 2,097,152 bytes gives 25; min keeps
                            // it at 100 or below.
                            int percent = (int) Math.min(100, received * 100 / expectedSize);
                            // lastPercent starts at -1 and lastNotifiedAt at 0, so the first chunk
                            // always emits; after that events fire only on a percent change and at
                            // most once per 250 ms.
                            if (percent != lastPercent && now - lastNotifiedAt >= 250) {
                                JSObject progress = new JSObject();
                                progress.put("received", received);
                                progress.put("total", expectedSize);
                                progress.put("percent", percent);
                                notifyListeners("downloadProgress", progress);
                                lastPercent = percent;
                                lastNotifiedAt = now;
                            }
                        }
                        // Forces the bytes to storage before the stream closes and the file is
                        // renamed.
                        file.getFD().sync();
                    }
                } catch (IOException e) {
                    // An out-of-space error is recognised by "no space" in its message and mapped
                    // to APP_UPDATE_STORAGE; other IOExceptions are rethrown.
                    if (e.getMessage() != null && e.getMessage().toLowerCase(Locale.ROOT).contains("no space")) {
                        throw new UpdateException("APP_UPDATE_STORAGE");
                    }
                    throw e;
                }
                // Catches a body that ended early without an error.
                if (received != expectedSize) throw new UpdateException("APP_UPDATE_SIZE_MISMATCH");
                // The hash covers the whole body and is compared only after the last byte.
                if (!NetGuards.hexDigestMatches(expectedSha256, digest.digest())) {
                    throw new UpdateException("APP_UPDATE_HASH_MISMATCH");
                }
                // A final 100% event is always sent, since throttling may have skipped the last
                // update.
                JSObject progress = new JSObject();
                progress.put("received", received);
                progress.put("total", expectedSize);
                progress.put("percent", 100);
                notifyListeners("downloadProgress", progress);
                return;
            } finally {
                // Cleared on every exit from this attempt, including redirects and failures.
                activeDownload = null;
                connection.disconnect();
            }
        }
        throw new UpdateException("APP_UPDATE_NETWORK");
    }

    private File updateDir() throws UpdateException {
        File dir = new File(getContext().getCacheDir(), UPDATE_DIR);
        if (!dir.exists() && !dir.mkdirs()) throw new UpdateException("APP_UPDATE_STORAGE");
        return dir;
    }

    private File updateFile(String path) throws UpdateException, IOException {
        if (path == null || path.isEmpty()) throw new UpdateException("APP_UPDATE_URL_INVALID");
        File file = new File(path);
        // A path outside the update directory, a name not ending in .apk, or a path that is not a
        // regular file all give APP_UPDATE_URL_INVALID.
        if (!NetGuards.pathInside(updateDir(), file) || !file.getName().endsWith(".apk") || !file.isFile()) {
            throw new UpdateException("APP_UPDATE_URL_INVALID");
        }
        return file.getCanonicalFile();
    }

    private static URL httpsUrl(String value) throws UpdateException, MalformedURLException {
        // A null value becomes an empty string, which the URL constructor rejects with
        // MalformedURLException.
        URL url = new URL(value == null ? "" : value);
        // Accepts only https with a non-empty host and no user-info part such as user:pass@.
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost() == null || url.getHost().isEmpty() || url.getUserInfo() != null) {
            throw new UpdateException("APP_UPDATE_URL_INVALID");
        }
        return url;
    }

    private void cleanDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Only regular files are deleted; subdirectories stay and failed deletes are ignored.
            if (file.isFile()) file.delete();
        }
    }

    private static PackageInfo packageInfo(Context context, String packageName, boolean signatures) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // From API 28 GET_SIGNING_CERTIFICATES fills signingInfo; earlier releases use
        // GET_SIGNATURES, which fills the signatures array that signers reads.
        if (!signatures) return pm.getPackageInfo(packageName, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
        }
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    }

    private static PackageInfo archiveInfo(PackageManager pm, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        }
        return pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    }

    private static long versionCode(PackageInfo info) {
        // From API 28 the long code also holds versionCodeMajor in its upper 32 bits; installed
        // and downloaded packages go through the same branch, so they compare alike.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) throws NoSuchAlgorithmException {
        Set<String> hashes = new HashSet<>();
        Signature[] signatures = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (info.signingInfo != null) {
                // With several signers only the current content signers are used; with one signer
                // the whole certificate history is used, so an APK signed after a key rotation
                // still shares an older certificate.
                signatures = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            }
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) return hashes;
        for (Signature signature : signatures) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Each certificate becomes a hex SHA-256 string, so the sets compare by value.
            hashes.add(NetGuards.bytesToHex(digest.digest(signature.toByteArray())));
        }
        return hashes;
    }

    private static boolean signaturesIntersect(Set<String> current, Set<String> downloaded) {
        // An empty set on either side counts as no match, so missing signing data never passes.
        if (current.isEmpty() || downloaded.isEmpty()) return false;
        for (String hash : current) {
            if (downloaded.contains(hash)) return true;
        }
        return false;
    }

    private static class UpdateException extends Exception {
        final String code;
        UpdateException(String code) {
            super(code);
            this.code = code;
        }
    }
}
