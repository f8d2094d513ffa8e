/*
 * Runs an in-app QR scanner that returns the first decoded text to the caller, or an error code
 * with a detail string. Startup runs onCreate, then the camera-feature check, ensurePermission,
 * startCameraWhenReady, and finally bindCamera on the main executor. An 8-second timeout Runnable
 * posted on statusView reports a problem if binding has not happened by then. CameraX sends
 * analysis frames to a single-thread executor, where ML Kit decodes them, and handleCodes picks
 * the first usable value. Failures are kept in lastDetail, and cancelScan maps them to a result
 * code. Every exit goes through finishWithText or finishWithError, which check and set the
 * volatile finished flag so later calls do nothing.
 */
package cn.solverio.mobile;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * App 内置二维码扫描页。
 *
 * 使用 CameraX 预览并由 ML Kit 在本页内解码 QR 码；扫描结果通过 RESULT_TEXT 返回，
 * 失败或取消时通过 RESULT_ERROR / RESULT_DETAIL 返回原因。
 */
public class QrScanActivity extends androidx.appcompat.app.AppCompatActivity {
  /**
   * Intent extras read once in buildLayout; a null or empty value falls back to the built-in title
   * or hint text.
   */
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_HINT = "hint";
  /**
   * RESULT_TEXT is only set with RESULT_OK; RESULT_ERROR and RESULT_DETAIL are set with
   * RESULT_CANCELED, and the detail is never null because null is replaced with an empty string.
   */
  public static final String RESULT_TEXT = "text";
  public static final String RESULT_ERROR = "error";
  public static final String RESULT_DETAIL = "detail";
  public static final String ERROR_CANCELLED = "QR_CANCELLED";
  /**
   * Sent when the gallery button is tapped; this page only reports that choice and finishes, and
   * opens no image picker itself.
   */
  public static final String ERROR_PICK_IMAGE = "QR_PICK_IMAGE";
  // 相机相关失败的错误码。
  public static final String ERROR_PERMISSION_DENIED = "QR_PERMISSION_DENIED";
  public static final String ERROR_NO_CAMERA = "QR_NO_CAMERA";
  public static final String ERROR_CAMERA_FAILED = "QR_CAMERA_FAILED";

  /**
   * Decoded values longer than this are skipped and scanning goes on, so one oversized code never
   * ends the page.
   */
  private static final int MAX_QR_CHARS = 4096;
  /**
   * Milliseconds; the timeout is re-posted on every start attempt and removed on bind, on a shown
   * problem and in onDestroy.
   */
  private static final long CAMERA_START_TIMEOUT_MS = 8000;

  private PreviewView previewView;
  private TextView titleView;
  private TextView hintView;
  private TextView statusView;
  private Button settingsButton;
  private Button retryButton;
  private Button torchButton;
  private ScaleGestureDetector scaleDetector;

  private ProcessCameraProvider cameraProvider;
  // 手电 / 缩放都要用到 camera 对象；绑定成功后赋值，释放后置 null。
  private Camera camera;
  private ExecutorService analysisExecutor;
  private BarcodeScanner barcodeScanner;
  /**
   * Volatile because analyze reads it on the analysis thread while the finish methods write it on
   * the main thread.
   */
  private volatile boolean finished = false;
  /**
   * startCameraWhenReady returns early only when both cameraRequested and cameraBound are true;
   * the retry button resets cameraRequested, and releaseCamera clears cameraBound.
   */
  private boolean cameraRequested = false;
  private boolean cameraBound = false;
  private boolean torchOn = false;
  // 是否已发起过权限请求；onResume 据此在权限已授予时补启相机。
  private boolean permissionAsked = false;
  // 最近一次失败的原因（PERMISSION_DENIED / 异常摘要 / QR_CAMERA_TIMEOUT），
  // cancelScan 时据此决定错误码并作为 RESULT_DETAIL 返回。
  private String lastDetail = "";

  /**
   * Registered in onCreate because registerForActivityResult must be called before the activity is
   * started.
   */
  private ActivityResultLauncher<String> permissionLauncher;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    permissionLauncher =
        registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
              // A boxed null from the contract counts as denied, because only Boolean.TRUE passes
              // this test.
              if (Boolean.TRUE.equals(granted)) {
                startCameraWhenReady();
              } else {
                showPermissionDenied();
              }
            });

    // Back presses go through cancelScan, so leaving after a failure reports that failure's code
    // instead of a plain cancel.
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                cancelScan();
              }
            });
    // The layout must exist before ensurePermission, because startCameraWhenReady uses statusView
    // and the buttons without null checks.
    buildLayout();
    // A single thread means the analyzer handles frames one at a time.
    analysisExecutor = Executors.newSingleThreadExecutor();
    // 只识别 QR_CODE 格式。
    BarcodeScannerOptions options =
        new BarcodeScannerOptions.Builder()
              .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
              .build();
    barcodeScanner = BarcodeScanning.getClient(options);
    // A device without any camera finishes at once with ERROR_NO_CAMERA and never asks for
    // permission.
    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      finishWithError(ERROR_NO_CAMERA, "device has no camera feature");
      return;
    }
    ensurePermission();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // 已请求过权限且现在已授予（例如从系统设置返回），但相机尚未绑定时补启相机。
    if (finished || cameraBound) return;
    if (!permissionAsked) return;
    if (hasCameraPermission()) {
      startCameraWhenReady();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the pending timeout so it cannot run against a destroyed activity, then unbinds the
    // camera, closes the scanner and shuts down the executor.
    if (statusView != null) statusView.removeCallbacks(startTimeout);
    releaseCamera();
    if (barcodeScanner != null) {
      try {
        // A failure while closing is swallowed so the remaining cleanup still runs.
        barcodeScanner.close();
      } catch (RuntimeException ignored) {
      }
      barcodeScanner = null;
    }
    if (analysisExecutor != null) {
      analysisExecutor.shutdown();
      analysisExecutor = null;
    }
  }

  private void ensurePermission() {
    // 已授权直接启动相机；否则通过 launcher 申请，发起失败按被拒处理。
    if (hasCameraPermission()) {
      startCameraWhenReady();
      return;
    }
    // Set before launching, so onResume can start the camera after the user returns from the
    // dialog or from system settings.
    permissionAsked = true;
    showStatus("正在请求相机权限…");
    try {
      permissionLauncher.launch(Manifest.permission.CAMERA);
    } catch (RuntimeException error) {
      showPermissionDenied();
    }
  }

  private void startCameraWhenReady() {
    // Skips a start once a result is delivered, and also when a camera is already requested and
    // bound.
    if (finished) return;
    if (cameraRequested && cameraBound) return;
    cameraRequested = true;
    // Clears any earlier failure so a cancel during this new attempt is not reported as the old
    // error; it also hides the recovery buttons.
    lastDetail = "";
    setProblemVisible(false);
    showStatus("正在打开相机…");
    // 启动超时：相机在时限内未绑定即提示失败。
    statusView.removeCallbacks(startTimeout);
    statusView.postDelayed(startTimeout, CAMERA_START_TIMEOUT_MS);
    // The provider is fetched asynchronously, and the listener runs on the main executor so
    // bindCamera can touch views and the lifecycle safely; a failed get shows a problem built from
    // describe.
    ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
    future.addListener(
        () -> {
          try {
            cameraProvider = future.get();
            bindCamera();
          } catch (Exception error) {
            showProblem("无法启动相机", describe(error));
          }
        },
        ContextCompat.getMainExecutor(this));
  }

  private void bindCamera() {
    // The provider may not be ready yet, or a result may already have been delivered; either way
    // nothing is bound.
    if (finished || cameraProvider == null) return;
    try {
      // The back camera is preferred and the front camera is the fallback; with neither present,
      // the page finishes with ERROR_NO_CAMERA.
      CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
      if (!cameraProvider.hasCamera(selector)) {
        selector = CameraSelector.DEFAULT_FRONT_CAMERA;
        if (!cameraProvider.hasCamera(selector)) {
          finishWithError(ERROR_NO_CAMERA, "no back or front camera");
          return;
        }
      }
      Preview preview = new Preview.Builder().build();
      preview.setSurfaceProvider(previewView.getSurfaceProvider());

      // 分析分辨率以 1280x720 为目标，不可用时取最接近的档位。
      ResolutionSelector resolutionSelector =
          new ResolutionSelector.Builder()
              .setResolutionStrategy(
                  new ResolutionStrategy(
                      new Size(1280, 720),
                      ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
              .build();

      // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so slow decoding never
      // builds a queue of stale frames.
      ImageAnalysis analysis =
          new ImageAnalysis.Builder()
              .setResolutionSelector(resolutionSelector)
              .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
              .build();
      analysis.setAnalyzer(analysisExecutor, this::analyze);

      // Unbinding first keeps a retry from stacking a second set of use cases; binding to this
      // activity lets CameraX follow its lifecycle.
      cameraProvider.unbindAll();
      camera = cameraProvider.bindToLifecycle(this, selector, preview, analysis);
      // Setting cameraBound makes any later startTimeout run a no-op, and removing the callback
      // stops it from firing at all.
      cameraBound = true;
      statusView.removeCallbacks(startTimeout);
      // A bind that lands after the start timeout clears its problem, so a cancel reports
      // ERROR_CANCELLED.
      lastDetail = "";
      setProblemVisible(false);
      showStatus("");
      // 闪光灯不可用设备隐藏手电筒按钮。
      boolean hasFlash = camera.getCameraInfo().hasFlashUnit();
      torchButton.setVisibility(hasFlash ? View.VISIBLE : View.GONE);
    } catch (Exception error) {
      showProblem("无法启动相机", describe(error));
    }
  }

  @SuppressLint("UnsafeOptInUsageError")
  private void analyze(ImageProxy imageProxy) {
    // 帧交给 ML Kit 异步处理，处理完成后才 close；未能提交处理的帧立即 close，
    // 否则 ImageAnalysis 不会再投递下一帧。
    BarcodeScanner scanner = barcodeScanner;
    Image mediaImage = imageProxy.getImage();
    if (finished || scanner == null || mediaImage == null) {
      imageProxy.close();
      return;
    }
    try {
      // Passing the frame's rotation lets ML Kit decode codes that the sensor delivers sideways.
      InputImage input =
          InputImage.fromMediaImage(
              mediaImage, imageProxy.getImageInfo().getRotationDegrees());
      // The complete listener closes the frame after both success and failure, which releases
      // ImageAnalysis to deliver the next one.
      scanner
          .process(input)
          .addOnSuccessListener((List<Barcode> barcodes) -> handleCodes(barcodes))
          .addOnCompleteListener(task -> imageProxy.close());
    } catch (RuntimeException error) {
      // If submitting the frame throws, it is closed here because no listener will close it.
      imageProxy.close();
    }
  }

  private void handleCodes(@Nullable List<Barcode> barcodes) {
    // The first usable code wins: for values ["", a 5000-character string, "abc"], the first two
    // are skipped and "abc" is returned. Null entries are skipped too.
    if (finished || barcodes == null) return;
    for (Barcode barcode : barcodes) {
      String raw = barcode == null ? null : barcode.getRawValue();
      if (raw == null || raw.isEmpty()) continue;
      // 超长内容跳过，不结束扫码，继续等待下一个结果。
      if (raw.length() > MAX_QR_CHARS) continue;
      finishWithText(raw);
      return;
    }
  }

  private void finishWithText(String text) {
    // finished is set before finish() so frames still in flight and late listeners become no-ops.
    if (finished) return;
    finished = true;
    Intent data = new Intent();
    data.putExtra(RESULT_TEXT, text);
    setResult(RESULT_OK, data);
    finish();
  }

  private void finishWithError(String error, @Nullable String detail) {
    // Only the first finish call sets a result; later ones return early.
    if (finished) return;
    finished = true;
    Intent data = new Intent();
    data.putExtra(RESULT_ERROR, error);
    data.putExtra(RESULT_DETAIL, detail == null ? "" : detail);
    setResult(RESULT_CANCELED, data);
    finish();
  }

  private void cancelScan() {
    // lastDetail "PERMISSION_DENIED" gives ERROR_PERMISSION_DENIED; any other non-empty value,
    // such as "QR_CAMERA_TIMEOUT", gives ERROR_CAMERA_FAILED with that detail; an empty value
    // gives ERROR_CANCELLED with "".
    if ("PERMISSION_DENIED".equals(lastDetail)) {
      finishWithError(ERROR_PERMISSION_DENIED, lastDetail);
      return;
    }
    if (lastDetail != null && !lastDetail.isEmpty()) {
      finishWithError(ERROR_CAMERA_FAILED, lastDetail);
      return;
    }
    finishWithError(ERROR_CANCELLED, "");
  }

  private void releaseCamera() {
    try {
      // Unbind errors are ignored so the camera fields below are still reset.
      if (cameraProvider != null) cameraProvider.unbindAll();
    } catch (RuntimeException ignored) {
    }
    // 释放后清掉 camera，让手电/缩放的 null 检查一致。
    camera = null;
    // Clearing cameraBound lets the next startCameraWhenReady run, and clearing camera turns
    // torch, zoom and tap-to-focus into no-ops.
    cameraBound = false;
  }

  private void toggleTorch() {
    if (camera == null) return;
    // The flag is flipped before the call; if enableTorch throws synchronously, the flag is reset
    // to off.
    torchOn = !torchOn;
    try {
      camera.getCameraControl().enableTorch(torchOn);
      torchButton.setText(torchOn ? "关闭手电筒" : "手电筒");
    } catch (RuntimeException error) {
      torchOn = false;
    }
  }

  private void buildLayout() {
    // Children of the FrameLayout draw in the order they are added: preview, then viewfinder, top
    // bar, status text and bottom bar, each on top of the previous.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    root.setFitsSystemWindows(true);

    previewView = new PreviewView(this);
    // COMPATIBLE renders the preview through a TextureView, and FILL_CENTER fills the view by
    // cropping the frame's edges.
    previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
    previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
    root.addView(
        previewView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // 取景框与角标叠加层（遮罩 + 角标）。
    ViewfinderView viewfinder = new ViewfinderView(this);
    root.addView(
        viewfinder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    // 上方标题区：半透明底 + 白色标题 + 小提示。
    LinearLayout topBar = new LinearLayout(this);
    topBar.setOrientation(LinearLayout.VERTICAL);
    topBar.setPadding(dp(20), dp(16), dp(20), dp(8));
    topBar.setBackgroundColor(Color.argb(110, 0, 0, 0));
    String title = getIntent().getStringExtra(EXTRA_TITLE);
    String hint = getIntent().getStringExtra(EXTRA_HINT);
    titleView = new TextView(this);
    titleView.setText(title == null || title.isEmpty() ? "扫描电脑端连接二维码" : title);
    titleView.setTextColor(Color.WHITE);
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    hintView = new TextView(this);
    hintView.setText(
        hint == null || hint.isEmpty()
              ? "把电脑上的二维码放进方框内。光线太暗可打开手电筒，二维码太小可双指放大。"
              : hint);
    hintView.setTextColor(Color.argb(220, 255, 255, 255));
    hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    hintView.setPadding(0, dp(4), 0, 0);
    topBar.addView(titleView);
    topBar.addView(hintView);
    root.addView(
        topBar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

    // 居中的状态/错误提示（默认隐藏）。
    statusView = new TextView(this);
    statusView.setTextColor(Color.WHITE);
    statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    statusView.setGravity(Gravity.CENTER);
    statusView.setPadding(dp(28), dp(8), dp(28), dp(8));
    root.addView(
        statusView, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

    // 底部操作区：半透明底 + 按钮。
    LinearLayout bottom = new LinearLayout(this);
    bottom.setOrientation(LinearLayout.VERTICAL);
    bottom.setPadding(dp(20), dp(8), dp(20), dp(20));
    bottom.setBackgroundColor(Color.argb(110, 0, 0, 0));

    // 故障操作（默认隐藏，出现问题时显示）。
    LinearLayout recovery = new LinearLayout(this);
    recovery.setOrientation(LinearLayout.HORIZONTAL);
    settingsButton = makeButton("去系统设置开启", v -> openSettings());
    // Retry unbinds first so bindCamera starts clean, and sets permissionAsked so onResume can
    // also restart the camera after a visit to system settings.
    retryButton =
        makeButton("重试", v -> {
          cameraRequested = false;
          permissionAsked = true;
          releaseCamera();
          if (hasCameraPermission()) {
            startCameraWhenReady();
          } else {
            ensurePermission();
          }
        });
    settingsButton.setVisibility(View.GONE);
    retryButton.setVisibility(View.GONE);
    // Width 0 with weight 1 splits the row equally among the visible buttons.
    recovery.addView(
        settingsButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    recovery.addView(
        retryButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    bottom.addView(recovery);

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setPadding(0, dp(8), 0, 0);
    Button cancelButton = makeButton("取消", v -> cancelScan());
    torchButton = makeButton("手电筒", v -> toggleTorch());
    torchButton.setVisibility(View.GONE); // 仅在确认有闪光灯后显示
    // The gallery button ends the scan at once with ERROR_PICK_IMAGE and an empty detail.
    Button imageButton = makeButton("相册选图", v -> finishWithError(ERROR_PICK_IMAGE, ""));
    actions.addView(cancelButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    actions.addView(torchButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    actions.addView(imageButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    bottom.addView(actions);
    root.addView(
        bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

    // 双指捏合变焦，缩放比限制在相机支持的范围内。
    scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public boolean onScale(@NonNull ScaleGestureDetector detector) {
        if (camera == null) return true;
        ZoomState state = camera.getCameraInfo().getZoomState().getValue();
        if (state == null) return true;
        float ratio = state.getZoomRatio() * detector.getScaleFactor();
        ratio = Math.max(state.getMinZoomRatio(), Math.min(state.getMaxZoomRatio(), ratio));
        camera.getCameraControl().setZoomRatio(ratio);
        return true;
      }
    });

    // 单指点击预览区在触点处对焦测光，3 秒后自动取消。
    previewView.setOnTouchListener((v, event) -> {
      // Every event feeds the scale detector; returning true keeps the whole gesture coming to
      // this listener.
      scaleDetector.onTouchEvent(event);
      // Focus is only tried on ACTION_UP, when a single pointer lifts outside a pinch and a camera
      // is bound.
      if (event.getAction() != MotionEvent.ACTION_UP) return true;
      if (scaleDetector.isInProgress() || camera == null) return true;
      // 只对单指点击做对焦；双指用于捏合变焦。
      if (event.getPointerCount() != 1) return true;
      try {
        // The factory maps view coordinates to camera sensor coordinates for the tapped point.
        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(event.getX(), event.getY());
        FocusMeteringAction action = new FocusMeteringAction.Builder(point)
              .setAutoCancelDuration(3, TimeUnit.SECONDS)
              .build();
        camera.getCameraControl().startFocusAndMetering(action);
      } catch (RuntimeException ignored) {
        // 对焦失败时静默忽略，不阻断扫描。
      }
      // performClick is called for accessibility services because the listener consumes the touch.
      v.performClick();
      return true;
    });

    setContentView(root);
  }

  /**
   * 取景框 + 四角角标：框外加半透明遮罩，框内保持透明，不拦截触摸。
   */
  private static final class ViewfinderView extends View {
    private final Paint mask = new Paint();
    private final Paint corner = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();

    /**
     * The activity context supplies display metrics, so the corner stroke is 4dp on any screen
     * density.
     */
    ViewfinderView(androidx.appcompat.app.AppCompatActivity context) {
      super(context);
      mask.setColor(Color.argb(95, 0, 0, 0));
      corner.setColor(Color.argb(255, 31, 191, 168)); // #1FBFA8
      corner.setStyle(Paint.Style.STROKE);
      corner.setStrokeWidth(TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
      corner.setStrokeCap(Paint.Cap.ROUND);
      setClickable(false);
      setFocusable(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      int w = getWidth();
      int h = getHeight();
      // For a 1080x1920 view, s = 756, left = 162, and top = 582 - 76.8 = 505.2, so the frame sits
      // slightly above center.
      float s = Math.min(w, h) * 0.70f; // 取景框边长：短边的 70%
      float left = (w - s) / 2f;
      float top = (h - s) / 2f - h * 0.04f; // 略偏上
      frame.set(left, top, left + s, top + s);
      // 取景框四周的遮罩（框内留透明）。
      canvas.drawRect(0, 0, w, frame.top, mask);
      canvas.drawRect(0, frame.bottom, w, h, mask);
      canvas.drawRect(0, frame.top, frame.left, frame.bottom, mask);
      canvas.drawRect(frame.right, frame.top, w, frame.bottom, mask);
      // 四角角标
      float cl = s * 0.12f;
      canvas.drawLine(frame.left, frame.top, frame.left + cl, frame.top, corner);
      canvas.drawLine(frame.left, frame.top, frame.left, frame.top + cl, corner);
      canvas.drawLine(frame.right, frame.top, frame.right - cl, frame.top, corner);
      canvas.drawLine(frame.right, frame.top, frame.right, frame.top + cl, corner);
      canvas.drawLine(frame.left, frame.bottom, frame.left + cl, frame.bottom, corner);
      canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - cl, corner);
      canvas.drawLine(frame.right, frame.bottom, frame.right - cl, frame.bottom, corner);
      canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - cl, corner);
    }

    /**
     * Returning false, together with being non-clickable, lets taps and pinches reach previewView
     * underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // 不拦截触摸，交给下层 previewView 处理对焦与变焦手势。
      return false;
    }
  }

  private Button makeButton(String label, View.OnClickListener listener) {
    Button button = new Button(this);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    // setMinHeight and setMinimumHeight set separate minimums on TextView and View, so both are
    // set to reach 48dp.
    button.setMinHeight(dp(48));
    button.setMinimumHeight(dp(48));
    // 直接设置半透明背景色，不依赖主题的按钮背景。
    button.setBackgroundColor(Color.argb(90, 255, 255, 255));
    button.setOnClickListener(listener);
    return button;
  }

  private int dp(int value) {
    // Rounds density-scaled pixels: with a density of 2.75, dp(20) is 55.
    return Math.round(TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  private boolean hasCameraPermission() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
          == PackageManager.PERMISSION_GRANTED;
  }

  /** 权限被拒：提示去系统设置开启，并显示“去系统设置开启”和“重试”按钮。 */
  private void showPermissionDenied() {
    if (finished) return;
    // cancelScan checks for this exact marker to return ERROR_PERMISSION_DENIED instead of a
    // camera failure.
    lastDetail = "PERMISSION_DENIED";
    showStatus(
          "没有获得相机权限。\n"
              + "请在系统设置中允许“学工智伴”使用相机，返回后会自动打开相机。\n"
              + "也可以点“相册选图”，用系统相机拍下二维码后再选择。");
    settingsButton.setVisibility(View.VISIBLE);
    retryButton.setVisibility(View.VISIBLE);
  }

  /** 相机启动失败：显示原因并给出“重试”按钮。 */
  private void showProblem(String reason, String detail) {
    if (finished) return;
    // Stops the timeout and stores the detail for cancelScan; the settings button is hidden
    // because this failure is not about permission.
    statusView.removeCallbacks(startTimeout);
    lastDetail = detail;
    showStatus(reason + "（" + detail + "）\n可点“重试”，或点“相册选图”，用系统相机拍下二维码后再选择。");
    retryButton.setVisibility(View.VISIBLE);
    settingsButton.setVisibility(View.GONE);
  }

  private void setProblemVisible(boolean visible) {
    // Null checks allow calls before the buttons exist; this method only ever hides the settings
    // button and never shows it.
    if (retryButton != null) retryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (settingsButton != null && !visible) settingsButton.setVisibility(View.GONE);
  }

  private void showStatus(String message) {
    if (statusView == null) return;
    // A null or empty message hides the status view, which is how a successful bind clears it.
    statusView.setText(message == null ? "" : message);
    statusView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private void openSettings() {
    try {
      // Opens this app's details page in system settings; if no activity handles the intent, a
      // text instruction is shown instead.
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getPackageName(), null));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (RuntimeException ignored) {
      showStatus("请在系统设置的应用权限中允许“学工智伴”使用相机。");
    }
  }

  /** 相机未在时限内绑定：显示超时失败提示。 */
  private final Runnable startTimeout =
        () -> {
          // Reporting "QR_CAMERA_TIMEOUT" through showProblem means a cancel afterwards returns
          // ERROR_CAMERA_FAILED with that detail.
          if (cameraBound || finished) return;
          showProblem("相机长时间没有响应", "QR_CAMERA_TIMEOUT");
        };

  private static String describe(@Nullable Throwable error) {
    if (error == null) return "unknown";
    // Walks down at most four causes: for A caused by B, caused by C with the message "x", the
    // result is "C: x". Messages are cut to 120 characters.
    Throwable cause = error;
    int guard = 0;
    while (cause.getCause() != null && guard++ < 4) cause = cause.getCause();
    String message = cause.getMessage();
    if (message == null) message = "";
    if (message.length() > 120) message = message.substring(0, 120);
    return cause.getClass().getSimpleName()
          + (message.isEmpty() ? "" : ": " + message);
  }
}
