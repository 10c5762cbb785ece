/* Stand-in for androidx.camera.core (the old CameraX API; not served in a usable version): a plain
 * device stand-in. It binds use cases and hands a frame to the bound analyzers when one is given to
 * it (CameraX.deliverFrame); it makes none up. */
package androidx.camera.core;

public class Preview extends UseCase {
    public Preview(PreviewConfig config) {
        super(config.lensFacing);
    }
}
