// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). A focus and metering request at one point.
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

public final class FocusMeteringAction {
    private final MeteringPoint point;
    private final long autoCancelDurationMs;

    private FocusMeteringAction(MeteringPoint point, long autoCancelDurationMs) {
        this.point = point;
        this.autoCancelDurationMs = autoCancelDurationMs;
    }

    public static final class Builder {
        private final MeteringPoint point;
        private long autoCancelDurationMs = 5000;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            autoCancelDurationMs = unit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(point, autoCancelDurationMs);
        }
    }
}
