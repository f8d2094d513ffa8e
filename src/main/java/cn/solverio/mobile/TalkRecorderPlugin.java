/*
 * Bridges JavaScript recorder calls to TalkRecorderService. start, pause, resume, stop and discard
 * send intents to that service, while status, listPending and read look at the service's static
 * active instance and at the per-id audio and JSON meta files it writes. Any non-empty id is
 * checked against a short character pattern before it reaches a file path. start may wait for
 * microphone permission, and holds one pending call across that request. stop sends its intent,
 * then polls the meta file on a background thread until it reports done or a short deadline
 * passes.
 */
package cn.solverio.mobile;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 谈话录音 JS 桥。
 *
 * <p>录音由前台服务 {@link TalkRecorderService} 持有，插件只做 Intent 分发与文件读取。
 *
 * <p>方法：status / start / pause / resume / stop / listPending / read / discard / remove。
 */
@CapacitorPlugin(
        name = "TalkRecorder",
        permissions = {
                @Permission(alias = "microphone", strings = {Manifest.permission.RECORD_AUDIO}),
        })
public class TalkRecorderPlugin extends Plugin {
    /** 单次 read 最大返回字节数（4 MiB）。 */
    static final int MAX_READ_CHUNK = 4 * 1024 * 1024;

    // Deadline for stop's polling loop; with 120 ms sleeps this gives roughly twenty reads of the
    // meta file before the call is rejected with a timeout.
    private static final long STOP_POLL_MS = 2500L;

    // The start call waiting on a microphone permission prompt, with its id below; both are
    // cleared as soon as the permission callback runs.
    private PluginCall pendingStartCall;
    private String pendingStartId = "";

    /** id 校验：防路径穿越。*/
    private static boolean validId(String id) {
        // Allows 1 to 80 letters, digits, underscores or hyphens, so neither "/" nor "." can
        // appear; null also fails.
        return id != null && id.matches("[A-Za-z0-9_-]{1,80}");
    }

    // Returns true after it has already rejected the call, so callers must return at once without
    // resolving again.
    private static boolean rejectInvalidId(PluginCall call, String id) {
        if (!validId(id)) {
            call.reject("TALK_RECORDER_ID_INVALID");
            return true;
        }
        return false;
    }

    private boolean micGranted() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Only ACTION_START goes through startForegroundService; every other action uses plain
    // startService. A null id sends the intent without the id extra.
    private void service(String action, String id) {
        Intent intent = new Intent(getContext(), TalkRecorderService.class).setAction(action);
        if (id != null) {
            intent.putExtra(TalkRecorderService.EXTRA_ID, id);
        }
        if (TalkRecorderService.ACTION_START.equals(action)) {
            ContextCompat.startForegroundService(getContext(), intent);
        } else {
            getContext().startService(intent);
        }
    }

    // Resolves as soon as the start intent is dispatched, not when recording has actually begun;
    // only an exception from dispatching maps to START_FAILED.
    private void beginRecording(PluginCall call, String id) {
        try {
            service(TalkRecorderService.ACTION_START, id);
            JSObject out = new JSObject();
            out.put("id", id);
            call.resolve(out);
        } catch (RuntimeException e) {
            call.reject("TALK_RECORDER_START_FAILED");
        }
    }

    // Deletes the audio file and the meta file for the id and ignores whether either delete
    // succeeded; a null or empty id does nothing.
    private void deleteFiles(String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        TalkRecorderService.audioFile(getContext(), id).delete();
        TalkRecorderService.metaFile(getContext(), id).delete();
    }

    @PluginMethod
    public void start(PluginCall call) {
        String id = call.getString("id", "");
        // Empty id is tested before the pattern so a missing id gives ID_REQUIRED rather than
        // ID_INVALID.
        if (id == null || id.isEmpty()) {
            call.reject("TALK_RECORDER_ID_REQUIRED");
            return;
        }
        if (rejectInvalidId(call, id)) {
            return;
        }
        if (!micGranted()) {
            // Only one pending start is held. A second start before the permission result replaces
            // it, and the replaced call is rejected so its promise does not hang.
            if (pendingStartCall != null) pendingStartCall.reject("TALK_RECORDER_START_FAILED");
            pendingStartCall = call;
            pendingStartId = id;
            // The framework later calls micPermissionResult by this name; the stored
            // pendingStartCall, not this argument, is what gets resolved.
            requestPermissionForAlias("microphone", call, "micPermissionResult");
            return;
        }
        beginRecording(call, id);
    }

    @PermissionCallback
    private void micPermissionResult(PluginCall call) {
        // Takes and clears the pending state first, so a start arriving later is not mixed up with
        // this result.
        PluginCall pending = pendingStartCall;
        String pendingId = pendingStartId;
        pendingStartCall = null;
        pendingStartId = "";
        if (pending == null) {
            call.resolve();
            return;
        }
        // Permission is re-checked directly rather than read from the callback's call.
        if (!micGranted()) {
            pending.reject("TALK_RECORDER_PERMISSION_DENIED");
            return;
        }
        beginRecording(pending, pendingId);
    }

    @PluginMethod
    public void pause(PluginCall call) {
        // With no id the default "" fails the pattern, so pause rejects with ID_INVALID instead of
        // ID_REQUIRED; resume behaves the same way.
        String id = call.getString("id", "");
        if (rejectInvalidId(call, id)) {
            return;
        }
        try {
            service(TalkRecorderService.ACTION_PAUSE, id);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("TALK_RECORDER_PAUSE_FAILED");
        }
    }

    @PluginMethod
    public void resume(PluginCall call) {
        String id = call.getString("id", "");
        if (rejectInvalidId(call, id)) {
            return;
        }
        try {
            service(TalkRecorderService.ACTION_RESUME, id);
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("TALK_RECORDER_RESUME_FAILED");
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        String id = call.getString("id", "");
        if (id == null || id.isEmpty()) {
            call.reject("TALK_RECORDER_ID_REQUIRED");
            return;
        }
        if (rejectInvalidId(call, id)) {
            return;
        }
        try {
            service(TalkRecorderService.ACTION_STOP, id);
        } catch (RuntimeException e) {
            call.reject("TALK_RECORDER_STOP_FAILED");
            return;
        }
        // 轮询 meta，直到服务把 state 标为 done 或超时。
        new Thread(() -> {
            long deadline = System.currentTimeMillis() + STOP_POLL_MS;
            while (System.currentTimeMillis() < deadline) {
                JSONObject meta = TalkRecorderService.readMeta(getContext(), id);
                if (meta != null && "done".equals(meta.optString("state"))) {
                    JSObject out = new JSObject();
                    out.put("id", id);
                    out.put("path", TalkRecorderService.audioFile(getContext(), id).getAbsolutePath());
                    out.put("duration_ms", meta.optLong("duration_ms"));
                    out.put("size", meta.optLong("size"));
                    out.put("mime", meta.optString("mime", "audio/mp4"));
                    call.resolve(out);
                    return;
                }
                try {
                    Thread.sleep(120L);
                } catch (InterruptedException ignored) {
                    // continue polling
                }
            }
            call.reject("TALK_RECORDER_STOP_TIMEOUT");
        }).start();
    }

    @PluginMethod
    public void status(PluginCall call) {
        String id = call.getString("id", "");
        // id is optional here: only a non-empty id is validated.
        if (id != null && !id.isEmpty() && rejectInvalidId(call, id)) {
            return;
        }
        TalkRecorderService active = TalkRecorderService.active;
        JSObject out = new JSObject();
        // Live values from the running service win when no id was given or the id matches its
        // current recording; for example, asking about "a" while "b" records falls through to a's
        // meta file, and a missing file reports idle with 0 ms.
        if (active != null && (id == null || id.isEmpty() || id.equals(active.currentId()))) {
            out.put("state", active.currentState());
            out.put("elapsed_ms", active.elapsedMs());
            call.resolve(out);
            return;
        }
        JSONObject meta =
                (id == null || id.isEmpty()) ? null : TalkRecorderService.readMeta(getContext(), id);
        if (meta != null) {
            out.put("state", meta.optString("state", "idle"));
            out.put("elapsed_ms", meta.optLong("elapsed_ms"));
        } else {
            out.put("state", "idle");
            out.put("elapsed_ms", 0);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void listPending(PluginCall call) {
        JSONArray items = new JSArray();
        File dir = TalkRecorderService.dir(getContext());
        File[] metas =
                dir.isDirectory() ? dir.listFiles((d, n) -> n.endsWith(".json")) : null;
        if (metas != null) {
            TalkRecorderService active = TalkRecorderService.active;
            for (File f : metas) {
                // Strips the ".json" suffix to get the id, so "t_01.json" becomes "t_01".
                String id = f.getName().substring(0, f.getName().length() - ".json".length());
                JSONObject meta = TalkRecorderService.readMeta(getContext(), id);
                if (meta == null) {
                    continue;
                }
                String state = meta.optString("state", "");
                // 录制中 / 已落盘待处理的都算 pending；正在录制的当前 id 跳过。
                if (active != null && id.equals(active.currentId())) {
                    continue;
                }
                if (!("done".equals(state) || "recording".equals(state) || "paused".equals(state))) {
                    continue;
                }
                File audio = TalkRecorderService.audioFile(getContext(), id);
                // Entries whose audio is absent or zero bytes are skipped; size comes from the
                // file length, not from the meta.
                if (!audio.isFile() || audio.length() == 0) {
                    continue;
                }
                JSObject item = new JSObject();
                item.put("id", id);
                item.put("state", state);
                // The display name keeps only ASCII letters and digits of the id, so "t_01"
                // contributes "t01".
                item.put("name", "谈话录音_" + id.replaceAll("[^A-Za-z0-9]", ""));
                item.put("duration_ms", meta.optLong("duration_ms"));
                item.put("size", audio.length());
                item.put("mime", meta.optString("mime", "audio/mp4"));
                items.put(item);
            }
        }
        JSObject out = new JSObject();
        out.put("items", items);
        call.resolve(out);
    }

    @PluginMethod
    public void read(PluginCall call) {
        String id = call.getString("id", "");
        long offset = PluginNumbers.longValue(call, "offset", 0L);
        // A missing length becomes 0, which the range check below rejects.
        int length =
                call.getInt("length") == null ? 0 : call.getInt("length");
        if (id == null || id.isEmpty()) {
            call.reject("TALK_RECORDER_ID_REQUIRED");
            return;
        }
        if (rejectInvalidId(call, id)) {
            return;
        }
        // Length must be between 1 and MAX_READ_CHUNK; zero or negative values get the same
        // CHUNK_TOO_LARGE code as oversize ones.
        if (length <= 0 || length > MAX_READ_CHUNK) {
            call.reject("TALK_RECORDER_CHUNK_TOO_LARGE");
            return;
        }
        File file = TalkRecorderService.audioFile(getContext(), id);
        if (!file.isFile()) {
            call.reject("TALK_RECORDER_FILE_MISSING");
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // An offset before the start or at or past the end is not an error: it returns empty
            // data with eof true, which ends a reader's loop.
            if (offset < 0 || offset >= raf.length()) {
                JSObject none = new JSObject();
                none.put("data", "");
                none.put("eof", true);
                call.resolve(none);
                return;
            }
            raf.seek(offset);
            // The buffer is capped at the bytes left: a 5,000,000-byte file read at offset
            // 4,194,304 with length 4 MiB allocates 805,696 bytes.
            byte[] buf = new byte[(int) Math.min(length, raf.length() - offset)];
            // A single read may fill less than the buffer, so the returned count, not the buffer
            // size, drives the encoding and the eof test.
            int read = raf.read(buf);
            if (read <= 0) {
                call.reject("TALK_RECORDER_READ_FAILED");
                return;
            }
            JSObject out = new JSObject();
            out.put("data", Base64.encodeToString(buf, 0, read, Base64.NO_WRAP));
            // eof is true once this chunk reaches the current file length; in the example above
            // 4,194,304 + 805,696 equals the length.
            out.put("eof", offset + read >= raf.length());
            call.resolve(out);
        } catch (IOException e) {
            call.reject("TALK_RECORDER_READ_FAILED");
        }
    }

    @PluginMethod
    public void discard(PluginCall call) {
        String id = call.getString("id", "");
        if (rejectInvalidId(call, id)) {
            return;
        }
        try {
            // The discard intent is sent whether or not this id is the active recording, and a
            // dispatch failure is ignored so the files are still deleted.
            service(TalkRecorderService.ACTION_DISCARD, id);
        } catch (RuntimeException ignored) {
            // 服务不可用时，下面照样删除文件
        }
        deleteFiles(id);
        call.resolve();
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String id = call.getString("id", "");
        if (rejectInvalidId(call, id)) {
            return;
        }
        TalkRecorderService active = TalkRecorderService.active;
        // Unlike discard, remove signals the service only when the id is the one currently
        // recording; otherwise it just deletes the stored files.
        if (active != null && id != null && id.equals(active.currentId())) {
            try {
                service(TalkRecorderService.ACTION_DISCARD, id);
            } catch (RuntimeException ignored) {
                // 删除落盘文件即可
            }
        }
        deleteFiles(id);
        call.resolve();
    }
}
