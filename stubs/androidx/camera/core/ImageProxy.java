// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). One analysis frame; the analyzer closes it to receive the next.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
