// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). A frame's metadata.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
