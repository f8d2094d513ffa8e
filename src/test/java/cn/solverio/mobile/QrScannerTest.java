/*
 * Robolectric tests of the QrScanner plugin and QrScanActivity, using native graphics so bitmaps
 * are real. QR bitmaps made with ZXing are saved to the cache dir for the image-picker path, or
 * given to ProcessCameraProvider.pointCameraAt, which sends them as camera frames. Each scan test
 * starts MainActivity, sends scan, and builds QrScanActivity by hand from the intent it started.
 * The page runs until it finishes, and its result is passed back so the plugin's answer can be
 * awaited. Private page fields are read by reflection, and touch input is built from MotionEvents.
 */
package cn.solverio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Pictures are real bitmaps (native graphics); the stand-in camera is pointed at one and sends it as frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerTest {
    private MainActivity activity;
    private ActivityController<QrScanActivity> page;

    @After
    public void tearDown() {
        // Clears the picture after each test so the next test's camera starts with no frames.
        ProcessCameraProvider.pointCameraAt(null);
        if (page != null) page.destroy();
    }

    private static Bitmap qr(String text) throws Exception {
        // Size 0 asks ZXing for the matrix at its own minimum size; the loop below scales it.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        // Each module becomes a 4x4 pixel block; for example, a matrix 25 modules wide becomes a
        // 100x100 bitmap.
        int scale = 4;
        int size = matrix.getWidth() * scale;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            // Row-major fill: pixel (x, y) takes the module at (x/4, y/4), black when set, white
            // otherwise.
            for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x / scale, y / scale) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }

    private Uri saved(Bitmap picture, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null picture writes plain text instead, giving a file that is not an image.
            if (picture != null) picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            else out.write("not a picture".getBytes());
        }
        return Uri.fromFile(file);
    }

    /**
     * Starts the activity first, then sets all three camera features to the same value; the
     * permission is only ever granted here, never revoked.
     */
    private void device(boolean camera, boolean cameraPermission) {
        activity = Page.start();
        PackageManager packages = activity.getPackageManager();
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH}) {
            shadowOf(packages).setSystemFeature(feature, camera);
        }
        if (cameraPermission) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Starts scan from the page and opens the scan page it asked for. */
    private CompletableFuture<JSObject> scan(JSObject data) {
        CompletableFuture<JSObject> answer = Page.send(activity, "QrScanner", "scan", data);
        // Robolectric records the start rather than launching it, so the page is built from the
        // recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        page = Robolectric.buildActivity(QrScanActivity.class, started).setup();
        // Runs the page's queued startup work, such as the permission check and camera binding.
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Runs the page until it finishes, then hands its result back to MainActivity. */
    private JSObject finishPage(CompletableFuture<JSObject> answer) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass advances the looper clock 20 ms and sleeps 10 ms real time, so work on other
        // threads can post back; it gives up after 10 seconds.
        while (!page.get().isFinishing()) {
            assertTrue("the scan page did not finish", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Passing the original intent lets MainActivity match the result to its pending request.
        shadowOf(activity).receiveResult(page.getIntent(), shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        return Page.await(answer);
    }

    private Object field(String name) throws Exception {
        // The field is private to QrScanActivity and is read from the current page instance.
        Field field = QrScanActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(page.get());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with equal down and event times at (x, y).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Two fingers moving apart from (100,100)-(400,400) to (10,10)-(490,490). */
    private static void pinchOut(View view) {
        long now = SystemClock.uptimeMillis();
        // Each entry lists pointer positions per event: one finger down, second finger down, then
        // two moves outward. The second finger then lifts. The gap grows from about 424 to about
        // 679 pixels.
        float[][][] steps = {{{100, 100}}, {{100, 100}, {400, 400}}, {{50, 50}, {450, 450}},
            {{10, 10}, {490, 490}}, {{10, 10}, {490, 490}}};
        // The index shift marks pointer index 1, the second finger, for its down and up events.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        for (int step = 0; step < actions.length; step++) {
            int count = steps[step].length;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[i] = new MotionEvent.PointerCoords();
                coords[i].x = steps[step][i][0];
                coords[i].y = steps[step][i][1];
            }
            // Event times step by 10 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, actions[step], count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void scanDecodesTheCameraFramesAndAnswersTheCode() throws Exception {
        device(true, true);
        CompletableFuture<JSObject> answer = scan((JSObject) Page.json("title", "扫码配对"));
        // The title given in the call data is shown in the page's title view.
        assertEquals("扫码配对", ((TextView) field("titleView")).getText().toString());
        Camera camera = (Camera) field("camera");
        assertNotNull("the camera was not bound", camera);
        Button torch = (Button) field("torchButton");
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        // Torch state 1 is TorchState.ON, and the button label changes after the click.
        assertEquals(Integer.valueOf(1), camera.getCameraInfo().getTorchState().getValue());
        assertEquals("关闭手电筒", torch.getText().toString());
        PreviewView preview = (PreviewView) field("previewView");
        // A tap on the preview starts a focus and metering action.
        touch(preview, MotionEvent.ACTION_DOWN, 10, 10);
        touch(preview, MotionEvent.ACTION_UP, 10, 10);
        assertNotNull(camera.getCameraInfo().getFocusMeteringAction().getValue());
        pinchOut(preview);
        // The pinch must raise the zoom ratio above 1.
        assertTrue(camera.getCameraInfo().getZoomState().getValue().getZoomRatio() > 1f);

        // Frames carrying the code start arriving only now, so the page can finish only after the
        // earlier checks.
        ProcessCameraProvider.pointCameraAt(qr("cwb://pair?host=127.0.0.1&port=8443"));
        assertEquals("cwb://pair?host=127.0.0.1&port=8443", Page.data(finishPage(answer)).getString("rawValue"));
    }

    @Test
    public void cancelAndAlbumButtonsAnswerTheirCodes() throws Exception {
        device(true, true);
        CompletableFuture<JSObject> cancelled = scan(null);
        // With no data the default hint text is shown.
        assertEquals("把电脑上的二维码放进方框内。光线太暗可打开手电筒，二维码太小可双指放大。", ((TextView) field("hintView")).getText().toString());
        page.get().onBackPressed();
        // Back before any code is found rejects with QR_CANCELLED.
        assertEquals("QR_CANCELLED", Page.code(finishPage(cancelled)));
        // Destroyed before reuse because scan() replaces page with the next one.
        page.destroy();
        CompletableFuture<JSObject> album = scan(null);
        // The album button is found by its text inside the view that holds the status text.
        View bottom = (View) ((TextView) field("statusView")).getParent();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        bottom.findViewsWithText(found, "相册选图", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // The album button closes the page with a QR_PICK_IMAGE reject, leaving picking to the
        // plugin's pickImage call.
        assertEquals("QR_PICK_IMAGE", Page.code(finishPage(album)));
    }

    @Test
    public void noCameraAnswersAtOnce() throws Exception {
        device(false, true);
        // Without camera features the page finishes immediately with QR_NO_CAMERA, and no frames
        // are needed.
        assertEquals("QR_NO_CAMERA", Page.code(finishPage(scan(null))));
    }

    @Test
    public void refusedPermissionShowsRecoveryThenCancelRejectsDenied() throws Exception {
        device(true, false);
        CompletableFuture<JSObject> answer = scan(null);
        // Denies the CAMERA request the page made on start.
        page.get().onRequestPermissionsResult(shadowOf(page.get()).getLastRequestedPermission().requestCode,
            new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal shows both recovery buttons: settings and retry.
        assertEquals(View.VISIBLE, ((Button) field("settingsButton")).getVisibility());
        assertEquals(View.VISIBLE, ((Button) field("retryButton")).getVisibility());
        ((Button) field("settingsButton")).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(page.get()).getNextStartedActivity().getAction());
        page.get().onBackPressed();
        // Backing out after a refusal rejects with QR_PERMISSION_DENIED, not QR_CANCELLED.
        assertEquals("QR_PERMISSION_DENIED", Page.code(finishPage(answer)));
    }

    @Test
    public void scanPageResultExtrasMapToRejectCodes() {
        activity = Page.start();
        CompletableFuture<JSObject> answer = Page.send(activity, "QrScanner", "scan", null);
        // No page is built here; results are fed straight to MainActivity to test how it maps
        // them.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED,
            new Intent().putExtra("error", "QR_CAMERA_FAILED").putExtra("detail", "QR_CAMERA_TIMEOUT"));
        JSObject failed = Page.await(answer);
        assertEquals("QR_CAMERA_FAILED", Page.code(failed));
        assertEquals("QR_CAMERA_TIMEOUT", failed.optJSONObject("error").optJSONObject("data").optString("detail"));
        answer = Page.send(activity, "QrScanner", "scan", null);
        // RESULT_OK without a rawValue extra is still answered as QR_CANCELLED.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("QR_CANCELLED", Page.code(Page.await(answer)));
    }

    private JSObject pickImage(Uri picked) {
        CompletableFuture<JSObject> answer = Page.send(activity, "QrScanner", "pickImage", null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A null Uri means the user backed out: RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(chooser, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            picked == null ? null : new Intent().setData(picked));
        return Page.await(answer);
    }

    @Test
    public void pickedPictureIsDecoded() throws Exception {
        activity = Page.start();
        // A picked PNG holding a QR code resolves with its text.
        assertEquals("cwb://pair?from=album", Page.data(pickImage(saved(qr("cwb://pair?from=album"), "shot.png"))).getString("rawValue"));
        assertEquals("QR_CANCELLED", Page.code(pickImage(null)));
    }

    @Test
    public void pictureWithoutAUsableCodeIsRejected() throws Exception {
        activity = Page.start();
        Bitmap blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertEquals("QR_IMAGE_NO_CODE", Page.code(pickImage(saved(blank, "blank.png"))));
        // A code whose text is 4097 characters long is rejected the same way as no code at all.
        assertEquals("QR_IMAGE_NO_CODE", Page.code(pickImage(saved(qr("7".repeat(4097)), "long.png"))));
        // A file that is not an image at all fails decoding rather than finding no code.
        assertEquals("QR_IMAGE_DECODE_FAILED", Page.code(pickImage(saved(null, "notes.png"))));
    }

    @Test
    public void deviceInfoAndAppSettings() throws Exception {
        device(true, false);
        JSObject info = Page.call(activity, "QrScanner", "deviceInfo", null);
        // The SDK level the test runs under is expected to be 35.
        assertEquals(35, Page.data(info).getInt("sdk"));
        assertEquals(true, Page.data(info).get("camera_feature"));
        // device(true, false) leaves CAMERA ungranted, reported as "not_granted".
        assertEquals("not_granted", Page.data(info).getString("camera_permission"));
        Page.data(Page.call(activity, "QrScanner", "openAppSettings", null));
        // The settings screen is started from the application context, so it is read from the
        // application's shadow.
        Intent settings = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cn.solverio.mobile", settings.getData().toString());
    }
}
