// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). The device's cameras are its
// camera features (android.hardware.camera, .camera.front, .camera.flash); while an ImageAnalysis is bound, the camera
// sends a frame of the picture it is pointed at every FRAME_MS, the next one only after the analyzer closed the last.
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessCameraProvider {
    private static final long FRAME_MS = 100;
    private static volatile Bitmap picture;

    private final PackageManager packageManager;
    private ScheduledExecutorService frames;

    private ProcessCameraProvider(Context context) {
        packageManager = context.getPackageManager();
    }

    /** What the camera sees from now on; null: nothing, so no frames. */
    public static void pointCameraAt(Bitmap scene) {
        picture = scene;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider(context));
    }

    public boolean hasCamera(CameraSelector selector) {
        return packageManager.hasSystemFeature(selector.getLensFacing() == CameraSelector.LENS_FACING_BACK
            ? PackageManager.FEATURE_CAMERA : PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * The owner's lifecycle is not observed, so frames stop only on unbindAll; CameraX ties bound
     * use cases to the owner's lifecycle.
     */
    public synchronized Camera bindToLifecycle(Activity owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) throw new IllegalArgumentException("No camera matches the selector");
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) startFrames((ImageAnalysis) useCase);
        }
        return new Camera(packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
    }

    public synchronized void unbindAll() {
        if (frames != null) frames.shutdownNow();
        frames = null;
    }

    private void startFrames(ImageAnalysis analysis) {
        AtomicBoolean open = new AtomicBoolean(false);
        frames = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "camera-frames");
            thread.setDaemon(true);
            return thread;
        });
        frames.scheduleAtFixedRate(() -> {
            Bitmap scene = picture;
            if (scene == null || !open.compareAndSet(false, true)) return;
            if (!analysis.deliver(new Frame(luminance(scene), scene.getWidth(), scene.getHeight(), open))) open.set(false);
        }, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    private static byte[] luminance(Bitmap scene) {
        int width = scene.getWidth();
        int height = scene.getHeight();
        int[] pixels = new int[width * height];
        scene.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luma = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Each pixel's luma weights red, green and blue by 299, 587 and 114 over 1000. A white
            // pixel gives 255, stored as byte 0xFF.
            luma[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        return luma;
    }

    /** A YUV_420_888 frame whose Y plane carries the picture; closing it lets the next frame come. */
    private static final class Frame implements ImageProxy, ImageInfo {
        private final Image image;
        private final AtomicBoolean open;

        Frame(byte[] luma, int width, int height, AtomicBoolean open) {
            this.open = open;
            Image.Plane plane = new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width;
                }

                @Override
                public int getPixelStride() {
                    return 1;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(luma).asReadOnlyBuffer();
                }
            };
            image = new Image() {
                @Override
                public int getFormat() {
                    return ImageFormat.YUV_420_888;
                }

                @Override
                public int getWidth() {
                    return width;
                }

                @Override
                public int getHeight() {
                    return height;
                }

                @Override
                public long getTimestamp() {
                    // Read afresh on each call, unlike a real image, whose timestamp stays fixed.
                    return System.nanoTime();
                }

                @Override
                public int getTransform() {
                    return 0;
                }

                @Override
                public int getScalingMode() {
                    return 0;
                }

                @Override
                public Plane[] getPlanes() {
                    // Only the Y plane is present; a YUV_420_888 image from CameraX carries three
                    // planes.
                    return new Plane[]{plane};
                }

                @Override
                public void close() {
                }
            };
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            // Always 0 here, while CameraX reports the rotation the device needs.
            return 0;
        }

        @Override
        public void close() {
            open.set(false);
        }
    }
}
