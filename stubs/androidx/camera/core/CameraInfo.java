// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). What the bound camera reports: flash unit (the device's camera.flash feature), zoom and torch state.
package androidx.camera.core;

public final class CameraInfo {
    /** The current value of a camera state, read with getValue(). */
    public static final class State<T> {
        private volatile T value;

        State(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        void set(T value) {
            this.value = value;
        }
    }

    private final boolean flashUnit;
    final State<ZoomState> zoomState = new State<>(new ZoomState(1f, 1f, 8f));
    final State<Integer> torchState = new State<>(0);
    final State<FocusMeteringAction> focus = new State<>(null);

    CameraInfo(boolean flashUnit) {
        this.flashUnit = flashUnit;
    }

    public boolean hasFlashUnit() {
        return flashUnit;
    }

    public State<ZoomState> getZoomState() {
        return zoomState;
    }

    /** 1 while the torch is on, else 0. */
    public State<Integer> getTorchState() {
        return torchState;
    }

    /** The last focus and metering request the camera took. */
    public State<FocusMeteringAction> getFocusMeteringAction() {
        return focus;
    }
}
