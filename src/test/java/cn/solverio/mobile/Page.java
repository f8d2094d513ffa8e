/*
 * Plays the web page in tests. It launches MainActivity and sends plugin calls through the
 * Capacitor bridge. Each call's result arrives as a CompletableFuture. await() waits for it while
 * advancing the main looper and its clock. data() and code() then take the resolved data or the
 * reject code, and json() builds request objects. send() is for calls that need other steps before
 * the answer, such as handling a started activity. call() is send() followed by await().
 */
package cn.solverio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.getcapacitor.JSObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Does the web page's part: starts MainActivity as the launcher does and calls plugins through its bridge. */
final class Page {
    private Page() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so plugins are loaded before
        // the controller returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static MainActivity start() {
        // ACTION_MAIN matches how the launcher opens the app.
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    /** Sends the call and returns its answer without waiting. */
    static CompletableFuture<JSObject> send(MainActivity activity, String plugin, String method, JSONObject data) {
        CompletableFuture<JSObject> answer = new CompletableFuture<>();
        JSObject copy = new JSObject();
        try {
            // Copies data through its JSON text into a JSObject for the bridge; null becomes an
            // empty object.
            copy = new JSObject(data == null ? "{}" : data.toString());
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The callback gets the whole call result, including its success flag, data or error.
        activity.getBridge().callPluginMethod(plugin, method, copy, answer::complete);
        return answer;
    }

    static JSObject call(MainActivity activity, String plugin, String method, JSONObject data) {
        return await(send(activity, plugin, method, data));
    }

    /** Waits for an answer, running the main looper and its clock meanwhile, as the app's main thread would. */
    static <T> T await(CompletableFuture<T> answer) {
        // Wall-clock deadline of 15 seconds; each pass advances the looper clock 20 ms and then
        // blocks up to 20 ms for the future.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                return answer.get(20, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // A timeout only loops again until the deadline passes.
                if (System.currentTimeMillis() > deadline) throw new AssertionError("no answer in time");
            } catch (Exception e) {
                // An exceptionally completed future or an interrupt fails the test with that
                // cause.
                throw new AssertionError(e);
            }
        }
    }

    static JSONObject data(JSObject answer) {
        // A rejected call fails the test with the whole answer in the message.
        if (!answer.optBoolean("success")) throw new AssertionError("rejected: " + answer);
        return answer.optJSONObject("data");
    }

    /** The reject code; plugins that reject with one string give it as the message. */
    static String code(JSObject answer) {
        if (answer.optBoolean("success")) throw new AssertionError("resolved: " + answer);
        JSONObject error = answer.optJSONObject("error");
        // If the error has no code, the message is returned instead.
        return error.optString("code", error.optString("message"));
    }

    /**
     * Arguments alternate key and value; keys must be Strings and an odd count throws on the last
     * key.
     */
    static JSONObject json(Object... keysAndValues) {
        JSObject out = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return out;
    }
}
