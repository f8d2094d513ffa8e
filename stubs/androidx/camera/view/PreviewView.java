// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). The view the preview is shown in.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FILL_CENTER }

    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

    public PreviewView(Context context) {
        super(context);
    }

    /**
     * Ignores the mode, unlike CameraX's PreviewView, which uses it to choose how the preview
     * surface is made.
     */
    public void setImplementationMode(ImplementationMode mode) {
    }

    public void setScaleType(ScaleType scaleType) {
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }
}
