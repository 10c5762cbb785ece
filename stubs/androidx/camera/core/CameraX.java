/* Stand-in for androidx.camera.core (the old CameraX API; not served in a usable version): a plain
 * device stand-in. It binds use cases and hands a frame to the bound analyzers when one is given to
 * it (CameraX.deliverFrame); it makes none up. */
package androidx.camera.core;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {
    public enum LensFacing { FRONT, BACK }

    private static final List<UseCase> bound = new ArrayList<>();
    private static final List<LifecycleOwner> owners = new ArrayList<>();

    private CameraX() {
    }

    public static synchronized void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            owners.add(owner);
        }
    }

    public static synchronized void unbindAll() {
        bound.clear();
        owners.clear();
    }

    /**
     * The camera of the given lens produced a frame: each bound analysis of that lens whose owner
     * is started analyzes it. Answers how many did.
     */
    public static int deliverFrame(LensFacing lens, ImageProxy image, int rotationDegrees) {
        List<ImageAnalysis> targets = new ArrayList<>();
        // Analyzers run afterwards on the caller's thread, outside the lock; CameraX calls them on
        // a thread of its own.
        synchronized (CameraX.class) {
            for (int i = 0; i < bound.size(); i++) {
                if (bound.get(i) instanceof ImageAnalysis && bound.get(i).getLensFacing() == lens
                        && owners.get(i).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                    targets.add((ImageAnalysis) bound.get(i));
                }
            }
        }
        int count = 0;
        for (ImageAnalysis analysis : targets) {
            if (analysis.getAnalyzer() != null) {
                analysis.getAnalyzer().analyze(image, rotationDegrees);
                count++;
            }
        }
        return count;
    }
}
