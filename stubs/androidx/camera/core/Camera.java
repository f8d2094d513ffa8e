// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). A bound camera.
package androidx.camera.core;

public final class Camera {
    private final CameraInfo info;
    private final CameraControl control;

    public Camera(boolean flashUnit) {
        info = new CameraInfo(flashUnit);
        control = new CameraControl(info);
    }

    public CameraInfo getCameraInfo() {
        return info;
    }

    public CameraControl getCameraControl() {
        return control;
    }
}
