/*
 * Copies audio that is shared into the app or chosen in the system picker into a private "intake"
 * directory, rejecting files that are empty, over the size cap or not audio by their header bytes,
 * and deduplicating by SHA-256 against a JSON index. Share intents that arrive before the plugin
 * loads wait in a static queue that load() drains. Results of shares are buffered per instance for
 * drain() and also sent as an "intake" event, while picker results resolve the pick call directly.
 * Duplicate lookup, file rename, index write and listing all run under one static lock, and JS
 * reads stored files back through list(), read() in Base64 chunks, remove() and stats().
 */
package cn.solverio.mobile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exposed to JS as "CallIntake"; the pick, drain, list, read, remove and stats methods are
 * callable from JS.
 */
@CapacitorPlugin(name = "CallIntake")
public class CallIntakePlugin extends Plugin {

    /**
     * Limit per ingest batch that counts only successful copies, so failed URIs do not use up the
     * allowance.
     */
    static final int MAX_FILES = 10;
    /**
     * Checked against the running byte total during the copy: exactly 209,715,200 bytes is
     * accepted, and one more byte is rejected.
     */
    static final long MAX_BYTES = 200L * 1024 * 1024; // 200MB 硬顶（按字节，不靠 OOM）
    /**
     * Upper bound on read()'s length, 4,194,304 raw bytes, which Base64 turns into 5,592,408
     * characters.
     */
    static final int MAX_READ_CHUNK = 4 * 1024 * 1024; // 单次读块硬顶
    /**
     * Buffer size shared by the copy loop and the standalone hash loop.
     */
    private static final int COPY_BUFFER = 64 * 1024;
    // 当前已加载的插件实例；尚未加载时转发的 intent 先进队列，load 时排空
    private static volatile CallIntakePlugin active;
    private static final ConcurrentLinkedQueue<Intent> pendingIntents = new ConcurrentLinkedQueue<>();

    // 索引查重与提交共用一把锁，防止并发摄取互相覆盖
    private static final Object INDEX_COMMIT_LOCK = new Object();

    // 分享进来、尚未被 JS 侧取走的摄取结果
    private final Object pendingLock = new Object();
    /**
     * Guarded by pendingLock; background ingest threads append to these lists and drain() empties
     * them.
     */
    private final List<JSONObject> pendingItems = new ArrayList<>();
    private final List<JSONObject> pendingErrors = new ArrayList<>();

    /**
     * Only ingest() creates this directory, so list() and stats() may find it missing and get null
     * from listFiles.
     */
    static File dir(Context context) {
        return new File(context.getFilesDir(), "intake");
    }

    /**
     * The stored file is named by the bare id with no extension, so the "in_" prefix is what the
     * list and stats filters match on.
     */
    private static File audioFile(Context context, String id) {
        return new File(dir(context), id);
    }

    /**
     * The name does not start with "in_", so the index never shows up as a recording in list() or
     * stats().
     */
    private static File indexFile(Context context) {
        return new File(dir(context), "index.json");
    }

    /** 从一段头字节认出音频 MIME；认不出回 "" */
    private static String mimeForHead(byte[] b, int n) {
        // Every signature checks the first four bytes, so fewer than four gives "". An MP4 "ftyp"
        // box at offset 4 needs 12 bytes even though only bytes 4 to 7 are inspected.
        if (n < 4) return "";
        if (n >= 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p')
            return "audio/mp4";
        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') return "audio/mpeg";
        if (b[0] == (byte) 0xFF && ((b[1] & 0xE0) == 0xE0)) return "audio/mpeg"; // MP3 帧同步
        if (n >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
            && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E') return "audio/wav";
        if (b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S') return "audio/ogg";
        if (n >= 5 && b[0] == '#' && b[1] == '!' && b[2] == 'A' && b[3] == 'M' && b[4] == 'R')
            return "audio/amr";
        if (b[0] == 'f' && b[1] == 'L' && b[2] == 'a' && b[3] == 'C') return "audio/flac";
        return "";
    }

    static boolean looksLikeAudio(byte[] b, int n) {
        return !mimeForHead(b, n).isEmpty();
    }

    /**
     * Loops because a single read may return fewer than 16 bytes; any open or read failure yields
     * "", which list() treats as not audio.
     */
    private static String mimeForFile(File file) {
        byte[] head = new byte[16];
        int headLength = 0;
        try (FileInputStream fis = new FileInputStream(file)) {
            while (headLength < head.length) {
                int got = fis.read(head, headLength, head.length - headLength);
                if (got < 0) break;
                headLength += got;
            }
        } catch (Exception e) {
            return "";
        }
        return mimeForHead(head, headLength);
    }

    /**
     * Goes by extension only: a null name, a missing extension or an unknown one all fall back to
     * "audio/mp4", and item() reports this rather than the header-based type.
     */
    private String mimeForName(String name) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".amr")) return "audio/amr";
        if (lower.endsWith(".3gp") || lower.endsWith(".3gpp")) return "audio/3gpp";
        if (lower.endsWith(".ogg") || lower.endsWith(".opus")) return "audio/ogg";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".aac")) return "audio/aac";
        return "audio/mp4";
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Any failure gives "", and list() skips files whose hash comes back empty.
     */
    private static String sha256(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buf = new byte[COPY_BUFFER];
                int read;
                while ((read = fis.read(buf)) != -1) {
                    digest.update(buf, 0, read);
                }
            }
            return hex(digest.digest());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A missing file, an empty read or unparsable JSON all produce an empty array, so callers see
     * a damaged index as having no rows.
     */
    private static JSONArray indexRead(Context context) {
        File file = indexFile(context);
        if (!file.isFile()) return new JSONArray();
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[(int) file.length()];
            int read = fis.read(buf);
            fis.close();
            if (read <= 0) return new JSONArray();
            return new JSONArray(new String(buf, 0, read, "UTF-8"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Searches from the end, so when an id has several rows the most recently appended one wins.
     */
    private static JSONObject indexRow(JSONArray index, String id) {
        for (int i = index.length() - 1; i >= 0; i--) {
            JSONObject row = index.optJSONObject(i);
            if (row != null && id.equals(row.optString("id"))) return row;
        }
        return null;
    }

    /** 按内容哈希查已收且文件仍在的条目 id；没有回 null */
    private static String indexFind(Context context, String sha) {
        // A row only counts when its audio file still exists; after remove() the same content is
        // stored again under a new id and gets a second row.
        JSONArray index = indexRead(context);
        for (int i = index.length() - 1; i >= 0; i--) {
            JSONObject row = index.optJSONObject(i);
            if (row != null && sha.equals(row.optString("sha256"))
                && audioFile(context, row.optString("id")).isFile()) {
                return row.optString("id");
            }
        }
        return null;
    }

    /** 追加一行索引：先写临时文件并落盘，再改名替换；失败时丢弃临时文件 */
    private static synchronized void indexPut(Context context, String id, String sha, long size, String name) {
        // Exceptions are swallowed after deleting the temp file, so an audio file can end up with
        // no row; list() then reports it as recovered.
        File tmp = new File(dir(context), "index.json.tmp");
        try {
            JSONArray index = indexRead(context);
            JSONObject row = new JSONObject();
            row.put("id", id);
            row.put("sha256", sha);
            row.put("size", size);
            row.put("name", name);
            index.put(row);
            FileOutputStream fos = new FileOutputStream(tmp);
            fos.write(index.toString().getBytes("UTF-8"));
            // Forced to disk before the rename, so the file that replaces the index holds complete
            // bytes.
            fos.getFD().sync();
            fos.close();
            File target = indexFile(context);
            if (!tmp.renameTo(target)) {
                // If the rename cannot overwrite, the old index is deleted and the rename is tried
                // once more.
                target.delete();
                if (!tmp.renameTo(target)) throw new IOException("atomic index commit failed");
            }
        } catch (Exception e) {
            tmp.delete();
        }
    }

    /**
     * Tolerates a null outcome or a missing key, and skips entries that are not objects.
     */
    private static void appendOutcomeRows(JSObject outcome, String key, List<JSONObject> into) {
        JSONArray rows = outcome == null ? null : outcome.optJSONArray(key);
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) into.add(row);
        }
    }

    /**
     * Called before the event fires, and rows stay buffered after the event until drain() removes
     * them.
     */
    private void bufferOutcome(JSObject outcome) {
        synchronized (pendingLock) {
            appendOutcomeRows(outcome, "items", pendingItems);
            appendOutcomeRows(outcome, "errors", pendingErrors);
        }
    }

    /**
     * Same shape as ingest()'s result, used when the picker returns nothing.
     */
    private JSObject emptyOutcome() {
        JSObject outcome = new JSObject();
        outcome.put("items", new JSArray());
        outcome.put("errors", new JSArray());
        return outcome;
    }

    private JSObject errorItem(String name, String code, String message) {
        JSObject error = new JSObject();
        error.put("name", name);
        error.put("code", code);
        error.put("message", message);
        return error;
    }

    /**
     * For a duplicate the id is the earlier stored one, while name and size come from the current
     * copy.
     */
    private JSObject item(String id, String name, long size, String sha, boolean duplicate) {
        JSObject item = new JSObject();
        item.put("intake_id", id);
        item.put("name", name);
        item.put("size", size);
        item.put("sha256", sha);
        item.put("mime", mimeForName(name));
        item.put("duplicate", duplicate);
        return item;
    }

    /**
     * Asks the provider for the display-name column and ignores its runtime errors, then falls
     * back to the last path segment and finally to a fixed placeholder.
     */
    private String displayName(Uri uri) {
        String name = "";
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver()
                .query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        } catch (RuntimeException ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (RuntimeException ignored) {}
            }
        }
        if (name == null || name.isEmpty()) {
            String last = uri.getLastPathSegment();
            name = last == null ? "录音文件" : last;
        }
        return name;
    }

    /**
     * 把一个 Uri 复制进应用私有目录：边读边算 SHA-256，超限、空文件、非音频头一律拒收；
     * 同内容已收过则丢弃副本，回报已有条目。
     */
    private JSObject copyOne(Uri uri) throws IntakeError {
        ContentResolver resolver = getContext().getContentResolver();
        String name = displayName(uri);
        // The id is "in_", the current time in hex millis, "_", and a random hex value below
        // 0xFFFFFFF; the prefix is what list() and stats() filter on.
        String id = "in_" + Long.toHexString(System.currentTimeMillis()) + "_"
            + Integer.toHexString((int) (Math.random() * 0xFFFFFFF));
        // The ".part" suffix keeps unfinished copies out of the list and stats filters.
        File part = new File(dir(getContext()), id + ".part");
        // Collects the first 16 bytes for header checks, even when they arrive across several
        // reads.
        byte[] head = new byte[16];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IntakeError("INTAKE_COPY_FAILED", "本机不支持 SHA-256");
        }
        InputStream in;
        try {
            in = resolver.openInputStream(uri);
        } catch (Exception e) {
            throw new IntakeError("INTAKE_OPEN_FAILED", "打不开这个文件——可能被原应用撤回了授权");
        }
        if (in == null) throw new IntakeError("INTAKE_OPEN_FAILED", "打不开这个文件");
        boolean tooLarge = false;
        int headLength = 0;
        long total = 0L;
        try {
            try (InputStream src = in; FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[COPY_BUFFER];
                int read;
                while ((read = src.read(buf)) != -1) {
                    if (headLength < head.length) {
                        // Copies from the start of each chunk until the header is full, so it
                        // stays contiguous even when the first read returns, say, 3 bytes.
                        int take = Math.min(read, head.length - headLength);
                        System.arraycopy(buf, 0, head, headLength, take);
                        headLength += take;
                    }
                    total += read;
                    // Tested before hashing or writing the chunk; the partial ".part" file left
                    // after the break is deleted below.
                    if (total > MAX_BYTES) {
                        tooLarge = true;
                        break;
                    }
                    digest.update(buf, 0, read);
                    out.write(buf, 0, read);
                }
            }
        } catch (IOException e) {
            part.delete();
            throw new IntakeError("INTAKE_COPY_FAILED", "复制到应用里时出错（存储空间可能不够）");
        } finally {
            try { in.close(); } catch (IOException ignored) {}
        }
        // The checks run in this order: too large, then empty, then not audio, and each one
        // deletes the partial file first.
        if (tooLarge) {
            part.delete();
            throw new IntakeError("INTAKE_TOO_LARGE", "超过 200MB，进不了（单个录音上限 200MB）");
        }
        if (total == 0L) {
            part.delete();
            throw new IntakeError("INTAKE_EMPTY", "文件是空的");
        }
        if (!looksLikeAudio(head, headLength)) {
            part.delete();
            throw new IntakeError("INTAKE_NOT_AUDIO", "文件头不像录音——只收音频文件");
        }
        // The digest has seen every byte here, because the oversized case returned earlier.
        String sha = hex(digest.digest());
        String existing;
        // Lookup, rename and index append share one lock, so two concurrent copies of the same
        // content cannot both miss the lookup and both be stored.
        synchronized (INDEX_COMMIT_LOCK) {
            existing = indexFind(getContext(), sha);
            if (existing == null) {
                if (!part.renameTo(audioFile(getContext(), id))) {
                    part.delete();
                    throw new IntakeError("INTAKE_COPY_FAILED", "保存到应用私有目录失败");
                }
                indexPut(getContext(), id, sha, total, name);
                return item(id, name, total, sha, false);
            }
        }
        // The new copy is thrown away and the caller gets the existing id with duplicate set to
        // true.
        part.delete();
        return item(existing, name, total, sha, true);
    }

    /**
     * One URI's failure becomes an error row and the batch carries on; the directory is created up
     * front so ".part" files can be opened.
     */
    private JSObject ingest(List<Uri> uris) {
        JSObject outcome = new JSObject();
        JSONArray items = new JSArray();
        JSONArray errors = new JSArray();
        dir(getContext()).mkdirs();
        int accepted = 0;
        for (Uri uri : uris) {
            // With 12 valid URIs, the first 10 are copied and the last 2 get INTAKE_TOO_MANY
            // without being opened; if the third had failed, the first 11 would be tried.
            if (accepted >= MAX_FILES) {
                // displayName queries the provider here just for the error row.
                errors.put(errorItem(displayName(uri), "INTAKE_TOO_MANY", "一次最多进 10 个录音，超出的没进"));
                continue;
            }
            try {
                JSObject item = copyOne(uri);
                if (item != null) { items.put(item); accepted++; }
            } catch (IntakeError e) {
                errors.put(errorItem(displayName(uri), e.code, e.getMessage()));
            }
        }
        outcome.put("items", items);
        outcome.put("errors", errors);
        return outcome;
    }

    /**
     * With a loaded instance the intent is ingested at once; otherwise it waits in the static
     * queue until load(). A null intent is ignored.
     */
    public static void forwardIntent(Intent intent) {
        if (intent == null) return;
        CallIntakePlugin plugin = active;
        if (plugin != null) {
            plugin.ingestIntentAsync(intent);
            return;
        }
        pendingIntents.offer(intent);
    }

    /**
     * Intents that are not SEND or SEND_MULTIPLE, or that carry no stream, are dropped with no
     * event. Copying runs on a new thread because it reads whole streams.
     */
    private void ingestIntentAsync(Intent intent) {
        if (intent == null) return;
        List<Uri> uris = sharedUris(intent);
        if (uris.isEmpty()) return;
        new Thread(() -> {
            JSObject outcome = ingest(uris);
            bufferOutcome(outcome);
            notifyListeners("intake", outcome);
        }).start();
    }

    @Override
    public void load() {
        // Setting active before draining means intents forwarded from now on go straight to this
        // instance instead of landing in a queue nobody drains.
        active = this;
        Intent intent;
        while ((intent = pendingIntents.poll()) != null) {
            ingestIntentAsync(intent);
        }
    }

    @PluginMethod
    public void pick(PluginCall call) {
        // Opens the document picker for audio with multiple selection, and the result is routed to
        // pickResult by name.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            startActivityForResult(call, intent, "pickResult");
        } catch (RuntimeException e) {
            // The error code serves as the rejection message.
            call.reject("INTAKE_PICKER_FAILED");
        }
    }

    @ActivityCallback
    private void pickResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result == null ? null : result.getData();
        if (data == null) { call.resolve(emptyOutcome()); return; }
        List<Uri> uris = new ArrayList<>();
        // Multiple picks arrive in ClipData and a single pick in getData, so ClipData is checked
        // first.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) { call.resolve(emptyOutcome()); return; }
        // Picker results resolve this call directly and never reach the pending lists or the
        // "intake" event.
        new Thread(() -> call.resolve(ingest(uris))).start();
    }

    private List<Uri> sharedUris(Intent intent) {
        List<Uri> out = new ArrayList<>();
        String action = intent.getAction();
        // Android 13 and later use the typed getParcelableExtra overloads, and older versions use
        // the untyped ones.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri u = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) out.add(u);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> us = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class)
                : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (us != null) out.addAll(us);
        }
        return out;
    }

    /** JS 侧取走缓存的分享摄取结果，取后清空 */
    @PluginMethod
    public void drain(PluginCall call) {
        JSObject outcome = emptyOutcome();
        // Copying and clearing under one lock means a background ingest cannot add a row between
        // the two steps and lose it.
        synchronized (pendingLock) {
            JSONArray outList = outcome.optJSONArray("items");
            JSONArray outErr = outcome.optJSONArray("errors");
            for (JSONObject it : pendingItems) outList.put(it);
            for (JSONObject e : pendingErrors) outErr.put(e);
            pendingItems.clear();
            pendingErrors.clear();
        }
        call.resolve(outcome);
    }

    /** 列出私有目录里已收的录音；索引缺行的文件按文件头补认并标记 recovered */
    @PluginMethod
    public void list(PluginCall call) {
        new Thread(() -> {
            JSObject outcome = new JSObject();
            JSONArray items = new JSArray();
            // Scanning under the commit lock keeps it from seeing a renamed audio file whose index
            // row has not yet been written.
            synchronized (INDEX_COMMIT_LOCK) {
                File[] files = dir(getContext()).listFiles((d, n) -> n.startsWith("in_") && !n.endsWith(".part"));
                JSONArray index = indexRead(getContext());
                if (files != null) {
                    for (File file : files) {
                        try {
                            JSONObject row = indexRow(index, file.getName());
                            String name = row == null ? "" : row.optString("name");
                            String sha = row == null ? "" : row.optString("sha256");
                            long size = row == null ? 0L : row.optLong("size");
                            // Falls back to the real file length when the row is missing or
                            // records a size of zero or less.
                            if (size <= 0L) size = file.length();
                            // Rows without a hash, and files with no row, are hashed in full here.
                            if (sha.isEmpty()) sha = sha256(file);
                            if (name.isEmpty()) name = "恢复的录音";
                            if (sha.isEmpty()) continue;
                            JSObject item = item(file.getName(), name, size, sha, false);
                            // A file with no row must pass the header check, or it is skipped; its
                            // mime then comes from the header instead of the name.
                            if (row == null) {
                                String mime = mimeForFile(file);
                                if (mime.isEmpty()) continue;
                                item.put("mime", mime);
                            }
                            item.put("recovered", row == null);
                            items.put(item);
                        } catch (Exception ignored) {}
                    }
                }
            }
            outcome.put("items", items);
            call.resolve(outcome);
        }).start();
    }

    /** 分块读回录音，Base64 编码返回 */
    @PluginMethod
    public void read(PluginCall call) {
        String id = call.getString("id", "");
        long offset = PluginNumbers.longValue(call, "offset", 0L);
        // A missing length becomes 0, which the range check below rejects.
        int length = call.getInt("length") == null ? 0 : call.getInt("length");
        // Ids that are empty or contain ".." or "/" are rejected before any file path is built
        // from them.
        if (id == null || id.isEmpty() || id.contains("..") || id.contains("/")) {
            call.reject("INTAKE_ID_INVALID");
            return;
        }
        if (length <= 0 || length > MAX_READ_CHUNK) {
            call.reject("INTAKE_CHUNK_TOO_LARGE");
            return;
        }
        File file = audioFile(getContext(), id);
        if (!file.isFile()) {
            call.reject("INTAKE_FILE_MISSING");
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // An offset before the start or at or past the end returns empty data with eof set to
            // true rather than an error.
            if (offset < 0L || offset >= raf.length()) {
                JSObject out = new JSObject();
                out.put("data", "");
                out.put("eof", true);
                call.resolve(out);
                return;
            }
            raf.seek(offset);
            // For a 10,000,000-byte file, offset 8,388,608 and length 4,194,304 give a
            // 1,611,392-byte buffer, and eof is true because the two add up to the file size.
            byte[] buf = new byte[(int) Math.min(length, raf.length() - offset)];
            int read = raf.read(buf);
            if (read <= 0) {
                call.reject("INTAKE_READ_FAILED");
                return;
            }
            JSObject out = new JSObject();
            out.put("data", Base64.encodeToString(buf, 0, read, Base64.NO_WRAP));
            out.put("eof", offset + read >= raf.length());
            call.resolve(out);
        } catch (IOException e) {
            call.reject("INTAKE_READ_FAILED");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String id = call.getString("id", "");
        // Applies the same id checks as read() and deletes only the audio file; the call resolves
        // whether or not anything was deleted.
        if (id != null && !id.isEmpty() && !id.contains("..") && !id.contains("/")) {
            audioFile(getContext(), id).delete();
        }
        call.resolve();
    }

    @PluginMethod
    public void stats(PluginCall call) {
        JSObject out = new JSObject();
        File[] files = dir(getContext()).listFiles((d, n) -> n.startsWith("in_") && !n.endsWith(".part"));
        long totalBytes = 0L;
        int count = 0;
        if (files != null) {
            for (File file : files) {
                totalBytes += file.length();
                count++;
            }
        }
        out.put("total_bytes", totalBytes);
        out.put("files", count);
        call.resolve(out);
    }

    /**
     * Carries a code into the error rows, while the message is the text shown to the user.
     */
    private static final class IntakeError extends Exception {
        final String code;

        IntakeError(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
