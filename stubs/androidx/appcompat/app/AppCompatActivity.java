// Stand-in for androidx.appcompat's AppCompatActivity (appcompat needs theme resources that Debian's aapt can't build):
// a plain Activity with permission launchers answered from onRequestPermissionsResult and back presses handed to
// OnBackPressedCallbacks.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;
import java.util.Map;

public class AppCompatActivity extends Activity {
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher();
    private final Map<Integer, ActivityResultCallback<Boolean>> permissionCallbacks = new HashMap<>();

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    public final ActivityResultLauncher<String> registerForActivityResult(
            ActivityResultContracts.RequestPermission contract, ActivityResultCallback<Boolean> callback) {
        // Only the permission contract can be registered here, unlike androidx, which takes any
        // contract. Each registration gets its own request code from 0x100 upward, so the result
        // finds its callback.
        int requestCode = 0x100 + permissionCallbacks.size();
        permissionCallbacks.put(requestCode, callback);
        return new ActivityResultLauncher<String>() {
            @Override
            public void launch(String permission) {
                requestPermissions(new String[]{permission}, requestCode);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityResultCallback<Boolean> callback = permissionCallbacks.get(requestCode);
        if (callback != null) {
            callback.onActivityResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onBackPressed() {
        if (!onBackPressedDispatcher.onBackPressed()) super.onBackPressed();
    }
}
