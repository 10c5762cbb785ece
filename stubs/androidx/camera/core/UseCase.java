/* Stand-in for androidx.camera.core (the old CameraX API; not served in a usable version): a plain
 * device stand-in. It binds use cases and hands a frame to the bound analyzers when one is given to
 * it (CameraX.deliverFrame); it makes none up. */
package androidx.camera.core;

public abstract class UseCase {
    private final CameraX.LensFacing lensFacing;

    protected UseCase(CameraX.LensFacing lensFacing) {
        this.lensFacing = lensFacing;
    }

    CameraX.LensFacing getLensFacing() {
        return lensFacing;
    }
}
