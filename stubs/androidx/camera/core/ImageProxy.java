/* Stand-in for androidx.camera.core (the old CameraX API; not served in a usable version): a plain
 * device stand-in. It binds use cases and hands a frame to the bound analyzers when one is given to
 * it (CameraX.deliverFrame); it makes none up. */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** A camera frame: its size and its Y, U and V planes. */
public interface ImageProxy {
    PlaneProxy[] getPlanes();

    int getWidth();

    int getHeight();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
