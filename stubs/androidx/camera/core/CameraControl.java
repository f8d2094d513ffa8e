// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). Torch, zoom and focus requests to the bound camera.
package androidx.camera.core;

public final class CameraControl {
    private final CameraInfo info;

    CameraControl(CameraInfo info) {
        this.info = info;
    }

    public void enableTorch(boolean torch) {
        // Throws at once in this stub; CameraX's enableTorch instead returns a future that fails
        // with this exception.
        if (!info.hasFlashUnit()) throw new IllegalStateException("No flash unit");
        info.torchState.set(torch ? 1 : 0);
    }

    public void setZoomRatio(float ratio) {
        ZoomState state = info.zoomState.getValue();
        float clamped = Math.max(state.getMinZoomRatio(), Math.min(state.getMaxZoomRatio(), ratio));
        info.zoomState.set(new ZoomState(clamped, state.getMinZoomRatio(), state.getMaxZoomRatio()));
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        info.focus.set(action);
    }
}
