/*
 * Drives the TalkRecorder plugin from the page side under Robolectric and plays Android's part for
 * TalkRecorderService. Each plugin call is sent, the start-service intents it queued are run
 * through one service instance, and only then is the answer awaited. The main looper's clock is
 * moved with elapse, so recorded and paused time can be measured. The tests cover the start,
 * pause, resume and stop cycle with its duration and file size, and listing, reading and deleting
 * finished recordings. They also cover the microphone permission and the rejection codes for bad
 * ids and for a stop that no service handled. The activity, the service controller and startId are
 * per-test state shared by these helpers.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TalkRecorderTest {
    /**
     * Set by Page.start in each test; its application holds the queue of started-service intents
     * that runService drains.
     */
    private MainActivity activity;
    /**
     * Null whenever no service is running: built on the first intent and cleared once the service
     * stops itself, so a later start builds a fresh one.
     */
    private ServiceController<TalkRecorderService> service;
    /**
     * Counts up across the whole test, as Android gives each onStartCommand a new start id.
     */
    private int startId;

    /** Runs the service with each intent the plugin sent, as Android would, destroying it once it stops itself. */
    private void runService() {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            // Reused while it runs, so later intents reach the same instance through
            // onStartCommand, as on a device.
            if (service == null) service = Robolectric.buildService(TalkRecorderService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // After stopSelf the service is destroyed here as Android would, so the next intent
            // builds a new instance with a fresh onCreate.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /**
     * Sends one call, runs the service on whatever intents it queued, then waits for the answer.
     * The wait must come after runService, because some answers, such as stop's, only come once
     * the service has handled its intent; the unfinished-stop test shows the timeout otherwise.
     */
    private JSObject call(String method, String id) {
        CompletableFuture<JSObject> answer = Page.send(activity, "TalkRecorder", method, Page.json("id", id));
        runService();
        return Page.await(answer);
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs the tasks that fall due, which
     * is how recording and paused time pass in these tests.
     */
    private static void elapse(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void startWithMicrophone() {
        activity = Page.start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void recordsPausesResumesAndStopsWithoutCountingPausedTime() throws Exception {
        startWithMicrophone();
        // start answers with the id it was given.
        assertEquals("t1", Page.data(call("start", "t1")).getString("id"));
        // The recording runs as a foreground service whose notification uses this channel.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("cwb_talk_recorder", notification.getChannelId());
        elapse(3000);
        Page.data(call("pause", "t1"));
        assertEquals("paused", Page.data(call("status", "t1")).getString("state"));
        // These 5 s pass while paused, so they must not show up in the duration.
        elapse(5000);
        Page.data(call("resume", "t1"));
        elapse(2000);
        assertEquals("recording", Page.data(call("status", "t1")).getString("state"));
        JSONObject stopped = Page.data(call("stop", "t1"));
        // 5 s recorded (3 + 2) while the page's calls let a little more time pass; the 5 s paused are not counted.
        long duration = stopped.getLong("duration_ms");
        assertTrue(duration + " ms", duration >= 5000 && duration < 6000);
        assertEquals("audio/mp4", stopped.getString("mime"));
        File audio = new File(stopped.getString("path"));
        assertEquals(audio.length(), stopped.getLong("size"));
        // The file grows by 96000 / 8000 = 12 bytes per recorded millisecond on top of 24 + 8
        // fixed bytes. For 5100 ms that is 32 + 61200 = 61232 bytes, so the size also shows that
        // the paused time wrote nothing.
        assertEquals(24 + 8 + duration * 96000 / 8000, audio.length());
        // A stopped recording still answers status, now as done.
        assertEquals("done", Page.data(call("status", "t1")).getString("state"));
    }

    @Test
    public void finishedRecordingIsListedReadAndDiscarded() throws Exception {
        startWithMicrophone();
        call("start", "t2");
        elapse(1000);
        Page.data(call("stop", "t2"));
        // Only finished recordings are listed; t2 is the one stopped just above.
        JSONArray pending = Page.data(call("listPending", null)).getJSONArray("items");
        assertEquals(1, pending.length());
        // The listed name is the fixed prefix followed by the id.
        assertEquals("谈话录音_t2", pending.getJSONObject(0).getString("name"));
        // read goes straight through Page.call with no runService, so it is answered without the
        // service. Offset 4 and length 8 select the bytes that follow the first box's size field.
        JSONObject chunk = Page.data(Page.call(activity, "TalkRecorder", "read", Page.json("id", "t2", "offset", 4, "length", 8)));
        // The data comes back base64-encoded; these eight bytes are the MP4 ftyp box type followed
        // by its M4A brand.
        assertEquals("ftypM4A ", new String(android.util.Base64.decode(chunk.getString("data"), 0)));
        // eof stays false because the read ends well before the end of the file.
        assertEquals(false, chunk.opt("eof"));

        // t3 is discarded while it is still recording, so both its audio file and its meta file
        // must go.
        call("start", "t3");
        elapse(1000);
        Page.data(call("discard", "t3"));
        assertFalse(TalkRecorderService.audioFile(activity, "t3").exists());
        assertFalse(TalkRecorderService.metaFile(activity, "t3").exists());
        // remove deletes a finished recording's audio file, leaving nothing for listPending.
        Page.data(call("remove", "t2"));
        assertFalse(TalkRecorderService.audioFile(activity, "t2").exists());
        assertEquals(0, Page.data(call("listPending", null)).getJSONArray("items").length());
    }

    @Test
    public void listPendingSkipsTheActiveRecordingAndEmptyFiles() throws Exception {
        startWithMicrophone();
        // The directory is created here because nothing has made it yet, and the two finished
        // recordings are written into it by hand.
        File dir = TalkRecorderService.dir(activity);
        dir.mkdirs();
        for (String id : new String[]{"kept", "empty"}) {
            try (FileOutputStream meta = new FileOutputStream(TalkRecorderService.metaFile(activity, id))) {
                // Meta files are JSON holding the id and a done state.
                meta.write(("{\"id\":\"" + id + "\",\"state\":\"done\"}").getBytes());
            }
            try (FileOutputStream audio = new FileOutputStream(TalkRecorderService.audioFile(activity, id))) {
                // kept gets three bytes of audio and empty gets none, so only the size tells them
                // apart.
                audio.write(id.equals("kept") ? new byte[]{1, 2, 3} : new byte[0]);
            }
        }
        // live is recording while listPending runs and must not appear in the list.
        call("start", "live");
        elapse(2500);
        JSONArray pending = Page.data(call("listPending", null)).getJSONArray("items");
        assertEquals(1, pending.length());
        // Of kept, empty and live, only kept, which is finished and has a non-empty file, is
        // listed.
        assertEquals("kept", pending.getJSONObject(0).getString("id"));
    }

    @Test
    public void startAsksForTheMicrophoneAndRejectsWhenRefused() {
        // Unlike the other tests, no permission is granted here, so start has to ask for
        // RECORD_AUDIO.
        activity = Page.start();
        CompletableFuture<JSObject> answer = Page.send(activity, "TalkRecorder", "start", Page.json("id", "t4"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Plays the user's refusal by handing the activity the request code it asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("TALK_RECORDER_PERMISSION_DENIED", Page.code(Page.await(answer)));
        // A refused start never queues an intent for the service.
        assertTrue(shadowOf(activity.getApplication()).getNextStartedService() == null);
    }

    @Test
    public void badIdsAndAnUnfinishedStopAreRejected() {
        startWithMicrophone();
        // An id containing a slash is rejected as invalid, and an empty id is rejected as missing.
        assertEquals("TALK_RECORDER_ID_INVALID", Page.code(call("pause", "a/b")));
        assertEquals("TALK_RECORDER_ID_REQUIRED", Page.code(call("start", "")));
        // The STOP intent never reaches a service, so nothing marks the recording done.
        CompletableFuture<JSObject> stop = Page.send(activity, "TalkRecorder", "stop", Page.json("id", "never"));
        assertEquals("TALK_RECORDER_STOP_TIMEOUT", Page.code(Page.await(stop)));
    }
}
