// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). A use case bound to the camera.
package androidx.camera.core;

public abstract class UseCase {
}
