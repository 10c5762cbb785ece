/* Stand-in for androidx.camera.core (the old CameraX API; not served in a usable version): a plain
 * device stand-in. It binds use cases and hands a frame to the bound analyzers when one is given to
 * it (CameraX.deliverFrame); it makes none up. */
package androidx.camera.core;

public class ImageAnalysis extends UseCase {
    public enum ImageReaderMode { ACQUIRE_LATEST_IMAGE, ACQUIRE_NEXT_IMAGE }

    public interface Analyzer {
        void analyze(ImageProxy image, int rotationDegrees);
    }

    private volatile Analyzer analyzer;

    public ImageAnalysis(ImageAnalysisConfig config) {
        super(config.lensFacing);
    }

    public void setAnalyzer(Analyzer analyzer) {
        this.analyzer = analyzer;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }
}
