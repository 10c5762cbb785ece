/* Stand-in for androidx.camera.core (the old CameraX API; not served in a usable version): a plain
 * device stand-in. It binds use cases and hands a frame to the bound analyzers when one is given to
 * it (CameraX.deliverFrame); it makes none up. */
package androidx.camera.core;

import android.util.Size;

public final class ImageAnalysisConfig {
    final CameraX.LensFacing lensFacing;
    /**
     * readerMode and targetResolution are only stored here; CameraX uses them to pick frame size
     * and frames.
     */
    final ImageAnalysis.ImageReaderMode readerMode;
    final Size targetResolution;

    private ImageAnalysisConfig(Builder builder) {
        lensFacing = builder.lensFacing;
        readerMode = builder.readerMode;
        targetResolution = builder.targetResolution;
    }

    public static final class Builder {
        private CameraX.LensFacing lensFacing = CameraX.LensFacing.BACK;
        private ImageAnalysis.ImageReaderMode readerMode = ImageAnalysis.ImageReaderMode.ACQUIRE_NEXT_IMAGE;
        private Size targetResolution;

        public Builder setLensFacing(CameraX.LensFacing lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public Builder setImageReaderMode(ImageAnalysis.ImageReaderMode mode) {
            readerMode = mode;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public ImageAnalysisConfig build() {
            return new ImageAnalysisConfig(this);
        }
    }
}
