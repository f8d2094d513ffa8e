// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). A point on the preview, normalised to 0..1.
package androidx.camera.core;

public final class MeteringPoint {
    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
