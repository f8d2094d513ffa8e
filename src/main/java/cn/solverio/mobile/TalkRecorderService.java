/*
 * Runs a foreground microphone service that records mono AAC audio to an .m4a file in app-private
 * storage, driven by intents whose action picks start, pause, resume, stop or discard. Beside each
 * audio file it keeps a JSON sidecar with state, pause-free duration and size. The sidecar is
 * rewritten on each transition and every two seconds from a successful start until stop or
 * destroy. Static helpers locate a recording's files and read its metadata by id, and the active
 * field exposes the running instance. Failures fall back to idle, leave the foreground and stop
 * the service.
 */
package cn.solverio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 前台录音服务。
 */
public class TalkRecorderService extends Service {

    /**
     * Actions matched in onStartCommand; the EXTRA_ID value passes through safeId before any file
     * name is built from it.
     */
    static final String ACTION_DISCARD = "cn.solverio.mobile.TALKREC_DISCARD";
    static final String ACTION_PAUSE = "cn.solverio.mobile.TALKREC_PAUSE";
    static final String ACTION_RESUME = "cn.solverio.mobile.TALKREC_RESUME";
    static final String ACTION_START = "cn.solverio.mobile.TALKREC_START";
    static final String ACTION_STOP = "cn.solverio.mobile.TALKREC_STOP";
    static final String DIR_NAME = "talk_recordings";
    static final String EXTRA_ID = "id";

    private static final int NOTIFICATION_ID = 8410;
    private static final String CHANNEL_ID = "cwb_talk_recorder";
    private static final long META_FLUSH_MS = 2000L;
    /**
     * Set in onCreate and cleared in onDestroy; volatile so a reader on another thread sees either
     * the live instance or null.
     */
    static volatile TalkRecorderService active;

    private MediaRecorder recorder;
    private File audioFile;
    private String recordingId = "";
    /**
     * One of "idle", "recording", "paused" or "done"; pause, resume, stop and elapsedMs each
     * branch on it.
     */
    private String state = "idle";
    /**
     * Realtime clock value at the start of the running segment, or 0 while none runs;
     * accumulatedMs holds the sum of finished segments.
     */
    private long elapsedBase = 0L;
    private long accumulatedMs = 0L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each write, so once posted it keeps flushing metadata every two
     * seconds, paused or not, until removeCallbacks; it runs on the main looper, the same thread
     * as the service callbacks.
     */
    private final Runnable metaFlush = new Runnable() {
        @Override
        public void run() {
            writeMeta();
            handler.postDelayed(this, META_FLUSH_MS);
        }
    };

    /**
     * For id "abc" the audio is talk_recordings/abc.m4a and, from metaFile, the metadata is
     * talk_recordings/abc.json in the same folder.
     */
    static File audioFile(Context context, String id) {
        return new File(dir(context), id + ".m4a");
    }

    static File dir(Context context) {
        return new File(context.getFilesDir(), DIR_NAME);
    }

    static File metaFile(Context context, String id) {
        return new File(dir(context), id + ".json");
    }

    /**
     * Returns null when the sidecar is missing, empty, unreadable or not valid JSON; it parses
     * only the bytes a single read returns into a buffer capped at 65536.
     */
    static JSONObject readMeta(Context context, String id) {
        File file = metaFile(context, id);
        if (!file.isFile()) return null;
        try {
            byte[] bytes = new byte[(int) Math.min(file.length(), 65536L)];
            try (FileInputStream in = new FileInputStream(file)) {
                int n = in.read(bytes);
                if (n <= 0) return null;
                return new JSONObject(new String(bytes, 0, n, StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping reopens MainActivity without stacking a new copy; the action button sends
        // ACTION_STOP back to this service, using request code 1 so it stays distinct from the
        // activity intent's 0.
        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 1,
            new Intent(this, TalkRecorderService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The title switches between paused and in-progress text, so it changes only when
        // updateNotification reposts after a state change.
        String text = "paused".equals(state) ? "录音已暂停" : "谈话录音进行中";
        // Before API 26 channels do not exist, so the channel-less constructor is used.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationBuilders.newBuilder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        return builder.setContentTitle(text)
            .setContentText("音频保留在本机，稍后可在应用内保存并同步到电脑")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .addAction(new Notification.Action.Builder(Icon.createWithResource(this,
                android.R.drawable.ic_media_pause), "结束录音", stopPendingIntent).build())
            .build();
    }

    /**
     * Each teardown call is guarded on its own so a stop that throws, as it does when nothing was
     * recorded or the recorder never started, still lets reset and release run; nulling the field
     * makes repeat calls no-ops.
     */
    private void closeRecorder() {
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            recorder.reset();
        } catch (RuntimeException ignored) {
        }
        try {
            recorder.release();
        } catch (RuntimeException ignored) {
        }
        recorder = null;
    }

    private void pauseRecording() {
        // Only a live recording can pause; the current segment is folded into accumulatedMs, e.g.
        // started at 10000 and paused at 15000 adds 5000. If pause throws, state stays recording
        // and time keeps counting, but metadata and notification are still refreshed.
        if (!"recording".equals(state) || recorder == null) return;
        try {
            recorder.pause();
            accumulatedMs += SystemClock.elapsedRealtime() - elapsedBase;
            elapsedBase = 0L;
            state = "paused";
        } catch (RuntimeException ignored) {
        }
        writeMeta();
        updateNotification();
    }

    private void resumeRecording() {
        // Starting a fresh segment from now keeps the paused interval out of elapsedMs.
        if (!"paused".equals(state) || recorder == null) return;
        try {
            recorder.resume();
            elapsedBase = SystemClock.elapsedRealtime();
            state = "recording";
        } catch (RuntimeException ignored) {
        }
        writeMeta();
        updateNotification();
    }

    /**
     * Keeps only ASCII letters, digits, underscore and hyphen, then caps at 80 characters, so ids
     * cannot carry path separators; "../a b.c" becomes "abc" and null becomes "", which
     * startRecording then rejects.
     */
    private static String safeId(String value) {
        if (value == null) return "";
        String cleaned = value.replaceAll("[^A-Za-z0-9_\\-]", "");
        return cleaned.substring(0, Math.min(cleaned.length(), 80));
    }

    private void startForegroundWithNotification() {
        // Recreating the low-importance channel on each start adds nothing new because the
        // platform keeps one channel per id.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = NotificationChannels.create(
                CHANNEL_ID, "谈话录音", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("录音进行时的常驻通知");
            manager.createNotificationChannel(channel);
        }
        Notification notification = buildNotification();
        // From API 29 the microphone service type is passed; the API 34 and API 29 branches make
        // the identical call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void startRecording(String id) {
        // Foreground is entered first, before the id is checked or the recorder touched; if it
        // throws, the service quits without recording.
        try {
            startForegroundWithNotification();
        } catch (RuntimeException e) {
            state = "idle";
            stopSelf();
            return;
        }
        // An id emptied by safeId or never sent leaves the foreground and stops the service.
        if (id == null || id.isEmpty()) {
            stopForeground(true);
            stopSelf();
            return;
        }
        // Any earlier flusher and recorder are dropped before the fields switch to the new id and
        // the clock resets.
        handler.removeCallbacks(metaFlush);
        closeRecorder();
        recordingId = id;
        dir(this).mkdirs();
        audioFile = audioFile(this, id);
        accumulatedMs = 0L;
        elapsedBase = SystemClock.elapsedRealtime();
        try {
            // On API 31 and later the warm-up hook runs and RecorderFactory supplies the recorder;
            // earlier versions use the no-argument constructor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Android12Compat.warmUp();
                recorder = RecorderFactory.create(this);
            } else {
                recorder = new MediaRecorder();
            }
            // MediaRecorder requires this order: source, format, encoder settings, output file,
            // prepare, start; reordering throws IllegalStateException. Settings are AAC at 96
            // kbps, 44.1 kHz, one channel.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioChannels(1);
            recorder.setOutputFile(audioFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            state = "recording";
        } catch (IOException | RuntimeException e) {
            // On failure the recorder is released and an idle sidecar is written, since
            // recordingId is already set, before the service stops.
            closeRecorder();
            state = "idle";
            writeMeta();
            try {
                stopForeground(true);
            } catch (RuntimeException ignored) {
            }
            stopSelf();
            return;
        }
        // Removing before posting keeps a single flusher queued even if start runs twice.
        handler.removeCallbacks(metaFlush);
        handler.postDelayed(metaFlush, META_FLUSH_MS);
        writeMeta();
    }

    private void stopRecording(boolean discard) {
        // The flusher goes first so it cannot recreate the sidecar after a discard deletes it.
        handler.removeCallbacks(metaFlush);
        if ("recording".equals(state)) {
            accumulatedMs += SystemClock.elapsedRealtime() - elapsedBase;
        }
        elapsedBase = 0L;
        // Audio presence is sampled before closeRecorder and decides between "done" and "idle" for
        // a kept recording.
        boolean hasAudio = audioFile != null && audioFile.isFile();
        closeRecorder();
        if (discard) {
            if (audioFile != null) audioFile.delete();
            metaFile(this, recordingId).delete();
        } else {
            state = hasAudio ? "done" : "idle";
            writeMeta();
        }
        // Clearing the id after a discard makes onDestroy's writeMeta a no-op, so the deleted
        // sidecar is not written back.
        recordingId = discard ? "" : recordingId;
        state = discard ? "idle" : state;
        try {
            // The remove flag also takes the notification down.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) {
        }
        stopSelf();
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(NOTIFICATION_ID, buildNotification());
    }

    /** 原子写当前录音元数据。 */
    private void writeMeta() {
        // Nothing is written without an id, as after a discard or before any start. elapsed_ms and
        // duration_ms carry the same value; the JSON goes to a .tmp file first and is renamed over
        // the target, and the temporary is deleted at the end whether or not the rename worked.
        if (recordingId == null || recordingId.isEmpty()) return;
        JSONObject meta = new JSONObject();
        try {
            meta.put("id", recordingId);
            meta.put("state", state);
            meta.put("mime", "audio/mp4");
            meta.put("elapsed_ms", elapsedMs());
            meta.put("duration_ms", elapsedMs());
            meta.put("size", audioFile != null && audioFile.isFile() ? audioFile.length() : 0L);
            meta.put("updated_at", System.currentTimeMillis());
        } catch (JSONException ignored) {
            return;
        }
        File target = metaFile(this, recordingId);
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (!temporary.renameTo(target)) {
                // rename 失败时直接覆盖写目标文件。
                try (FileOutputStream fallback = new FileOutputStream(target)) {
                    fallback.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException ignored) {
        }
        temporary.delete();
    }

    File currentFile() {
        return audioFile;
    }

    String currentId() {
        return recordingId;
    }

    String currentState() {
        return state;
    }

    /** 真实录音时长，不含暂停时间。 */
    long elapsedMs() {
        // Adds the running segment only while recording; e.g. 5000 ms accumulated, resumed at
        // 20000, read at 23000 gives 8000.
        long total = accumulatedMs;
        if ("recording".equals(state) && elapsedBase > 0L) {
            total += SystemClock.elapsedRealtime() - elapsedBase;
        }
        return total;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the flusher, release the recorder, then write a final sidecar,
        // which is skipped after a discard because the id is empty.
        handler.removeCallbacks(metaFlush);
        closeRecorder();
        writeMeta();
        active = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action matches no branch below.
        String action = intent == null ? "" : intent.getAction();
        String id = intent == null ? "" : safeId(intent.getStringExtra(EXTRA_ID));
        try {
            if (ACTION_START.equals(action)) {
                startRecording(id);
            } else if (ACTION_PAUSE.equals(action)) {
                pauseRecording();
            } else if (ACTION_RESUME.equals(action)) {
                resumeRecording();
            } else if (ACTION_STOP.equals(action)) {
                stopRecording(false);
            } else if (ACTION_DISCARD.equals(action)) {
                stopRecording(true);
            } else if (recorder == null) {
                stopSelf();
            }
        } catch (Throwable error) {
            // 任何未预期异常都降级结束。
            try {
                closeRecorder();
            } catch (Throwable ignored) {
            }
            state = "idle";
            try {
                stopForeground(true);
            } catch (Throwable ignored) {
            }
            stopSelf();
        }
        // 被系统杀死后不自动重启。
        return START_NOT_STICKY;
    }

}
