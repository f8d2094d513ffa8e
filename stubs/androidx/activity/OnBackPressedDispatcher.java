// Stand-in for androidx.activity's OnBackPressedDispatcher: hands a back press to the newest enabled callback.
package androidx.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class OnBackPressedDispatcher {
    private final List<OnBackPressedCallback> callbacks = new ArrayList<>();

    /**
     * The owner is ignored and callbacks are never removed, unlike androidx, which removes them
     * when the owner's lifecycle is destroyed.
     */
    public void addCallback(Activity owner, OnBackPressedCallback callback) {
        callbacks.add(callback);
    }

    /** Returns false when no enabled callback took the back press. */
    public boolean onBackPressed() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).isEnabled()) {
                callbacks.get(i).handleOnBackPressed();
                return true;
            }
        }
        return false;
    }
}
