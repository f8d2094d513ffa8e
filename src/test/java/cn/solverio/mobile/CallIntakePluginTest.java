/*
 * Robolectric tests of the CallIntake plugin. Audio picked through the system document picker is
 * stored once per content, its MIME type taken from its header, and reported item by item or as
 * error codes per file. Stored files are then listed, counted, read in Base64 chunks and removed.
 * A file missing from the index is listed as recovered. Shares arriving by ACTION_SEND or
 * ACTION_SEND_MULTIPLE, whether the app is running or being started, are stored on a worker and
 * handed out once by drain.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallIntakePluginTest {
    /** A file another app offers, as a file URI. */
    private static Uri offered(String name, String content) throws Exception {
        // Offered files live in the cache directory's "offered" folder and are passed as file
        // URIs.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "offered");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // ISO-8859-1 writes each char as one byte, so header bytes such as "\0" reach the file
            // exactly as written.
            out.write(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return Uri.fromFile(file);
    }

    private static JSONObject pick(MainActivity activity, Uri... picked) {
        CompletableFuture<JSObject> answer = Page.send(activity, "CallIntake", "pick", null);
        // pick starts an ACTION_OPEN_DOCUMENT activity for a result; the test captures that intent
        // and answers it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        Intent data = null;
        if (picked.length > 0) {
            data = new Intent();
            // A multiple selection comes back as ClipData: the first URI through newRawUri, the
            // rest added as items.
            ClipData clip = ClipData.newRawUri("audio", picked[0]);
            for (int i = 1; i < picked.length; i++) clip.addItem(new ClipData.Item(picked[i]));
            data.setClipData(clip);
        }
        // With nothing picked, the result is RESULT_CANCELED with null data.
        shadowOf(activity).receiveResult(picker, picked.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        return Page.data(Page.await(answer));
    }

    private static String codes(JSONArray errors) {
        List<String> codes = new ArrayList<>();
        // optString yields "" for an entry without a code, which would show as an empty slot in
        // the joined string.
        for (int i = 0; i < errors.length(); i++) codes.add(errors.optJSONObject(i).optString("code"));
        return String.join(",", codes);
    }

    @Test
    public void pickedAudioIsStoredOnceAndListedReadAndRemoved() throws Exception {
        MainActivity activity = Page.start();
        // a.mp3 and b.mp3 share their bytes, so b maps to a's intake_id and is marked duplicate,
        // while c.ogg is stored on its own.
        JSONObject outcome = pick(activity, offered("a.mp3", "ID3 talk"), offered("b.mp3", "ID3 talk"), offered("c.ogg", "OggS voice"));
        JSONArray items = outcome.getJSONArray("items");
        assertEquals(3, items.length());
        String id = items.getJSONObject(0).getString("intake_id");
        assertEquals(false, items.getJSONObject(0).opt("duplicate"));
        assertEquals(id, items.getJSONObject(1).getString("intake_id"));
        assertEquals(true, items.getJSONObject(1).opt("duplicate"));
        // The ID3-headed a.mp3 is typed audio/mpeg.
        assertEquals("audio/mpeg", items.getJSONObject(0).getString("mime"));

        JSONArray listed = Page.data(Page.call(activity, "CallIntake", "list", null)).getJSONArray("items");
        // Only the two distinct contents are stored, so list shows 2 files, not 3.
        assertEquals(2, listed.length());
        JSONObject stats = Page.data(Page.call(activity, "CallIntake", "stats", null));
        assertEquals(2, stats.getInt("files"));
        // Total bytes are 8 for "ID3 talk" plus 10 for "OggS voice", giving 18.
        assertEquals("ID3 talk".length() + "OggS voice".length(), stats.getLong("total_bytes"));

        // Reading 100 bytes from offset 4 of the 8-byte "ID3 talk" returns "talk" and reports eof,
        // since the read reached the end.
        JSONObject chunk = Page.data(Page.call(activity, "CallIntake", "read", Page.json("id", id, "offset", 4, "length", 100)));
        assertEquals("talk", new String(android.util.Base64.decode(chunk.getString("data"), 0), StandardCharsets.US_ASCII));
        assertEquals(true, chunk.opt("eof"));
        // An offset past the end gives empty data with eof, not an error.
        JSONObject past = Page.data(Page.call(activity, "CallIntake", "read", Page.json("id", id, "offset", 99, "length", 100)));
        assertEquals("", past.getString("data"));
        assertEquals(true, past.opt("eof"));
        // An id pointing at the index file rather than a stored intake is refused with
        // INTAKE_ID_INVALID.
        assertEquals("INTAKE_ID_INVALID", Page.code(Page.call(activity, "CallIntake", "read", Page.json("id", "../index.json", "length", 10))));

        // Removing the shared intake leaves only the OGG file listed.
        Page.data(Page.call(activity, "CallIntake", "remove", Page.json("id", id)));
        assertEquals(1, Page.data(Page.call(activity, "CallIntake", "list", null)).getJSONArray("items").length());
    }

    @Test
    public void badFilesGetTheirCodesWithoutStoppingTheOthers() throws Exception {
        MainActivity activity = Page.start();
        List<Uri> picked = new ArrayList<>();
        // The empty file gets INTAKE_EMPTY and the text file INTAKE_NOT_AUDIO.
        picked.add(offered("empty.mp3", ""));
        picked.add(offered("notes.txt", "hello there"));
        // Appending i makes each WAV distinct, so none collapses into a duplicate; of the 11, 10
        // are stored and the one over the limit gets INTAKE_TOO_MANY.
        for (int i = 0; i < 11; i++) picked.add(offered("take" + i + ".wav", "RIFF\0\0\0\0WAVEfmt " + i));
        JSONObject outcome = pick(activity, picked.toArray(new Uri[0]));
        // The errors come back in the order the files were picked, and the failing files don't
        // stop the rest.
        assertEquals(10, outcome.getJSONArray("items").length());
        assertEquals("INTAKE_EMPTY,INTAKE_NOT_AUDIO,INTAKE_TOO_MANY", codes(outcome.getJSONArray("errors")));
    }

    @Test
    public void cancelledPickerGivesAnEmptyOutcome() {
        // optJSONArray gives null for an absent key, so this sum only passes when both arrays are
        // present and empty.
        JSONObject outcome = pick(Page.start());
        assertEquals(0, outcome.optJSONArray("items").length() + outcome.optJSONArray("errors").length());
    }

    @Test
    public void fileWithoutIndexRowIsListedAsRecoveredByItsHeaderBesideALargeIndex() throws Exception {
        MainActivity activity = Page.start();
        // CallIntakePlugin.dir names the storage folder the plugin keeps its files and index in.
        File dir = CallIntakePlugin.dir(activity);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "in_lost"))) {
            // A file holding a WAV header but with no row in the index.
            out.write("RIFF\0\0\0\0WAVEdata".getBytes(StandardCharsets.ISO_8859_1));
        }
        // An index of many earlier intakes (past 256 KiB) still names the file it holds a row for.
        JSONArray index = new JSONArray();
        // 5000 rows push the index past 256 KiB; none of their files exist, and they are not
        // listed, since list shows only files that exist.
        for (int i = 0; i < 5000; i++) index.put(new JSONObject().put("id", "in_" + i).put("sha256", "00").put("size", 1).put("name", "earlier call " + i + ".mp3"));
        // The in_kept row's size 3 matches its 3-byte "ID3" file.
        index.put(new JSONObject().put("id", "in_kept").put("sha256", "00").put("size", 3).put("name", "kept.mp3"));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "index.json"))) {
            out.write(index.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "in_kept"))) {
            out.write("ID3".getBytes(StandardCharsets.ISO_8859_1));
        }
        JSONArray items = Page.data(Page.call(activity, "CallIntake", "list", null)).getJSONArray("items");
        assertEquals(2, items.length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = items.getJSONObject(i);
            boolean lost = item.getString("intake_id").equals("in_lost");
            assertEquals(lost ? "audio/wav" : "audio/mpeg", item.getString("mime"));
            // The file missing from the index gets a fixed default name and its MIME type from its
            // RIFF header; the indexed file keeps its recorded name.
            assertEquals(lost ? "恢复的录音" : "kept.mp3", item.getString("name"));
            // opt returns the stored Boolean, so the kept file must carry recovered false
            // explicitly.
            assertEquals(lost, item.opt("recovered"));
        }
    }

    private static Intent share(Uri stream) {
        // A single share carries one URI in EXTRA_STREAM.
        return new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, stream);
    }

    private static JSONArray drained(MainActivity activity) throws Exception {
        return Page.data(Page.call(activity, "CallIntake", "drain", null)).getJSONArray("items");
    }

    @Test
    public void shareToTheRunningAppIsIngestedAnnouncedAndDrainedOnce() throws Exception {
        // Launched with a plain MAIN intent; the share arrives later through newIntent to the
        // running activity, which announces it with an "intake" event.
        ActivityController<MainActivity> controller = Page.launch(new Intent(Intent.ACTION_MAIN));
        CompletableFuture<JSObject> event = new CompletableFuture<>();
        controller.get().getBridge().addListener("CallIntake", "intake", event::complete);
        controller.newIntent(share(offered("shared.mp3", "ID3 shared")));
        assertEquals(1, Page.await(event).getJSONArray("items").length());
        // drain hands out the pending intake once; a second drain finds nothing.
        assertEquals(1, drained(controller.get()).length());
        assertEquals(0, drained(controller.get()).length());
    }

    /** Drains until the share's worker has stored it, or 10 s have passed. */
    private static JSONArray drainedOnceIngested(MainActivity activity) throws Exception {
        // Ingestion runs on a worker, so drain is polled every 20 ms until items appear or the 10
        // s deadline passes.
        long deadline = System.currentTimeMillis() + 10_000;
        JSONArray items = drained(activity);
        while (items.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            items = drained(activity);
        }
        return items;
    }

    @Test
    public void shareThatStartsTheActivityReachesItsPageInANewOrLiveProcess() throws Exception {
        // A new process: no CallIntakePlugin has loaded yet.
        Field active = CallIntakePlugin.class.getDeclaredField("active");
        active.setAccessible(true);
        active.set(null, null);
        // ACTION_SEND_MULTIPLE carries its URIs as a parcelable ArrayList under EXTRA_STREAM.
        Intent shared = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(offered("cold.mp3", "ID3 cold"))));
        ActivityController<MainActivity> first = Page.launch(shared);
        JSONArray items = drainedOnceIngested(first.get());
        assertEquals(1, items.length());
        // Stored intake ids start with "in_".
        assertTrue(items.getJSONObject(0).getString("intake_id").startsWith("in_"));

        // The page is closed but the process lives on; the next share starts a new activity.
        first.pause().stop().destroy();
        MainActivity second = Page.launch(share(offered("again.mp3", "ID3 again"))).get();
        assertEquals(1, drainedOnceIngested(second).length());
        // The share already drained is not handed out again.
        assertEquals(0, drained(second).length());
    }
}
