// Stand-in for CameraX (androidx.camera is not served here, and the camera is a device). Holds the resolution strategy.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    public static final class Builder {
        /**
         * The strategy is dropped, unlike CameraX, which keeps it.
         */
        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector();
        }
    }
}
