// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). The wanted analysis size and the fallback rule.
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;

    /** The stand-in camera's frames keep the size of the picture it points at. */
    public ResolutionStrategy(Size boundSize, int fallbackRule) {
    }
}
