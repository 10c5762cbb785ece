package com.garronia.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Helper over android.hardware.Camera: opens cameras by id, reads their facing and mounting
 * orientation, and works out how far a preview must turn to stand upright on the activity's display.
 */
public class CameraHelper {

    public CameraHelper(Context context) {
    }

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * Degrees the camera's image must turn clockwise to match the display: the sensor's mounting
     * orientation against the display rotation (added for a front camera, which faces the user).
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees;
        // Any rotation value other than the three listed counts as 0 degrees.
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
                break;
        }
        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera mounted at 270 with the display at 90 gives (270 + 90) % 360
            // = 0.
            return (info.orientation + degrees) % 360;
        }
        // Adding 360 keeps the result non-negative, since % keeps the sign. Example: a back camera
        // at 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
