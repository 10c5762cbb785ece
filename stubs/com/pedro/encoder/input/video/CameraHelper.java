/* Stand-in for the RTMP library's CameraHelper (com.pedro.encoder.input.video, not served). */
package com.pedro.encoder.input.video;

import android.content.Context;
import android.view.WindowManager;

public class CameraHelper {

    /** The rotation the camera's picture needs for the display's current rotation (0 when portrait gives 90). */
    public static int getCameraOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) return 0;
        return (450 - windowManager.getDefaultDisplay().getRotation() * 90) % 360;
    }
}
