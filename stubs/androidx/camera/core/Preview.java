// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). The preview use case, shown by a PreviewView.
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Where the preview is drawn. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
