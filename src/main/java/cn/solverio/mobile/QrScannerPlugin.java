/*
 * Returns the text of a QR code to the web layer, either from a live scan in QrScanActivity or
 * from a picked image decoded with ML Kit. scan and pickImage start activities whose results come
 * back to scanResult and pickImageResult, matched by the method name strings passed to
 * startActivityForResult, so renaming a callback breaks that link. Each path resolves with a
 * rawValue field or rejects with a code the front end can branch on. deviceInfo and
 * openAppSettings help diagnose and fix camera permission problems.
 */
package cn.solverio.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

@CapacitorPlugin(name = "QrScanner")
public class QrScannerPlugin extends Plugin {
  // 拒绝异常超长的二维码文本。
  private static final int MAX_QR_CHARS = 4096;

  /**
   * Maps the scan activity's error codes to messages; any other code, including cancel, gets the
   * cancel message.
   */
  private static String describeError(String code) {
    if (QrScanActivity.ERROR_PERMISSION_DENIED.equals(code)) return "没有相机权限";
    if (QrScanActivity.ERROR_NO_CAMERA.equals(code)) return "这台设备没有可用相机";
    if (QrScanActivity.ERROR_CAMERA_FAILED.equals(code)) return "相机无法启动";
    return "已取消扫码";
  }

  @ActivityCallback
  private void pickImageResult(PluginCall call, ActivityResult activityResult) {
    // Without a saved call there is nothing to resolve, so the result is dropped.
    if (call == null) return;
    Intent data = activityResult == null ? null : activityResult.getData();
    Uri uri = data == null ? null : data.getData();
    // A non-OK result or a missing image URI both count as the user cancelling.
    if (activityResult == null || activityResult.getResultCode() != Activity.RESULT_OK || uri == null) {
      call.reject("已取消选择图片", "QR_CANCELLED");
      return;
    }
    try {
      InputImage image = InputImage.fromFilePath(getContext(), uri);
      BarcodeScanner decoder = BarcodeScanning.getClient(
        new BarcodeScannerOptions.Builder()
          .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
          .build()
      );
      // Decoding is asynchronous, and the call is settled in one of the listeners; the catch below
      // only covers failures thrown before process returns.
      decoder.process(image)
        .addOnSuccessListener(barcodes -> {
          String value = null;
          if (barcodes != null) for (Barcode barcode : barcodes) {
            String raw = barcode == null ? null : barcode.getRawValue();
            // The first nonempty value within MAX_QR_CHARS wins; longer or empty codes are skipped
            // rather than failing the call.
            if (raw != null && !raw.isEmpty() && raw.length() <= MAX_QR_CHARS) {
              value = raw;
              break;
            }
          }
          // A new client is created for each image, so it is closed on both success and failure.
          decoder.close();
          if (value == null) {
            call.reject("图片里没有识别到二维码", "QR_IMAGE_NO_CODE");
            return;
          }
          JSObject out = new JSObject();
          out.put("rawValue", value);
          call.resolve(out);
        })
        .addOnFailureListener(error -> {
          decoder.close();
          call.reject("图片识别失败", "QR_IMAGE_DECODE_FAILED");
        });
    } catch (Exception e) {
      call.reject("无法读取这张图片", "QR_IMAGE_DECODE_FAILED");
    }
  }

  @ActivityCallback
  private void scanResult(PluginCall call, ActivityResult activityResult) {
    if (call == null) return;
    Intent data = activityResult == null ? null : activityResult.getData();
    if (
      activityResult != null &&
      activityResult.getResultCode() == Activity.RESULT_OK &&
      data != null
    ) {
      String value = data.getStringExtra(QrScanActivity.RESULT_TEXT);
      if (value != null && !value.isEmpty()) {
        JSObject out = new JSObject();
        out.put("rawValue", value);
        call.resolve(out);
        return;
      }
    }
    // Reached for cancel, failure, or OK without text; a missing or empty error code becomes
    // ERROR_CANCELLED and a missing detail becomes an empty string.
    String error = data == null ? null : data.getStringExtra(QrScanActivity.RESULT_ERROR);
    String detail = data == null ? "" : (
      data.getStringExtra(QrScanActivity.RESULT_DETAIL) == null ? "" : data.getStringExtra(QrScanActivity.RESULT_DETAIL)
    );
    if (error == null || error.isEmpty()) error = QrScanActivity.ERROR_CANCELLED;
    if (QrScanActivity.ERROR_PICK_IMAGE.equals(error)) {
      // 用独立的 rejectCode 告诉前端该切去相册。
      call.reject("switch to album", QrScanActivity.ERROR_PICK_IMAGE);
      return;
    }
    JSObject diagnostic = new JSObject();
    diagnostic.put("detail", detail);
    // The detail string travels as extra data on the rejection for troubleshooting.
    call.reject(describeError(error), error, diagnostic);
  }

  @PluginMethod
  public void deviceInfo(PluginCall call) {
    Context context = getContext();
    PackageManager manager = context.getPackageManager();
    JSObject out = new JSObject();
    // String.valueOf turns a null build field into the text null instead of dropping the key.
    out.put("manufacturer", String.valueOf(android.os.Build.MANUFACTURER));
    out.put("model", String.valueOf(android.os.Build.MODEL));
    out.put("sdk", android.os.Build.VERSION.SDK_INT);
    out.put(
      "camera_feature",
      manager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    );
    // Reported as the string granted or not_granted, not as a boolean.
    out.put(
      "camera_permission",
      ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        ? "granted"
        : "not_granted"
    );
    call.resolve(out);
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
      // NEW_TASK lets the start work even when the context is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      call.resolve();
    } catch (RuntimeException error) {
      call.reject("无法打开系统设置", "QR_SETTINGS_UNAVAILABLE");
    }
  }

  @PluginMethod
  public void pickImage(PluginCall call) {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("image/*");
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // The chooser title is shown to the user, and the result is delivered to pickImageResult.
    startActivityForResult(
      call,
      Intent.createChooser(intent, "选择电脑端二维码的照片或截图"),
      "pickImageResult"
    );
  }

  @PluginMethod
  public void scan(PluginCall call) {
    Intent intent = new Intent(getContext(), QrScanActivity.class);
    String title = call.getString("title", "");
    String hint = call.getString("hint", "");
    // An empty or missing title or hint is not passed, leaving that extra unset on the activity
    // intent.
    if (title != null && !title.isEmpty()) intent.putExtra(QrScanActivity.EXTRA_TITLE, title);
    if (hint != null && !hint.isEmpty()) intent.putExtra(QrScanActivity.EXTRA_HINT, hint);
    startActivityForResult(call, intent, "scanResult");
  }
}
