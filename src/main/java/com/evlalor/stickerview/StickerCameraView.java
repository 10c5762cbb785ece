/*
 * Sticker whose body is a live camera preview drawn by GPUImage onto a GL texture view.
 * getMainView inflates the layout, builds the GPUImage, the camera helper and an inner
 * CameraLoader, then opens camera 0 straight away. onPause, onResume and destory hand off to the
 * loader, which holds the open Camera. mCamera stays null until getMainView has run, so
 * setLensFacing and the lifecycle methods must come after it.
 */
package com.evlalor.stickerview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.cyberagent.android.gpuimage.GLTextureView;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import com.garronia.utils.CameraHelper;
import com.evlalor.sticker_plugin_view.R;

public class StickerCameraView extends StickerView {

    private GPUImage mGPUImage;

    private GLTextureView glTextureView;

    private CameraLoader mCamera;

    private CameraHelper mCameraHelper;

    public StickerCameraView(Context context) {
        super(context);
    }


    /**
     * Brings camera id 1 up for lensFacing 1 and id 0 for lensFacing 0, switching only when the
     * current id differs; any other value does nothing. switchCamera steps the id modulo the
     * camera count, so with two cameras one switch from 0 lands on 1.
     */
    public void setLensFacing(int lensFacing) {
        if (lensFacing == 1) {
            if (mCamera.mCurrentCameraId == 0) {
                mCamera.switchCamera();
            }
        } else if (lensFacing == 0) {
            if (mCamera.mCurrentCameraId == 1) {
                mCamera.switchCamera();
            }
        }
    }


    @Override
    public View getMainView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.camera_sticker, null);
        glTextureView = view.findViewById(R.id.cameraView);
        mGPUImage = new GPUImage(getContext());
        mGPUImage.setGLTextureView(glTextureView);
        mCameraHelper = new CameraHelper(getContext());
        mCamera = new CameraLoader();
        mGPUImage.setFilter(new GPUImageFilter());
        // Opens the current camera (id 0 at first) and hands it to GPUImage, so the preview starts
        // as soon as the view is built.
        mCamera.onResume();
        return view;
    }


    public void onPause(){
        mCamera.onPause();
    }

    public void onResume(){
        mCamera.onResume();
    }

    public void destory(){
        mCamera.releaseCamera();
    }

    private class CameraLoader {

        /**
         * Camera index passed to the helper; it starts at 0 and only switchCamera changes it.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Wraps around: with 2 cameras, 0 becomes 1 and 1 becomes 0. The release above comes
            // first so the device is free before the next one is opened.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        private void setUpCamera(final int id) {
            // getCameraInstance returns null when opening fails: no preview then.
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) return;
            Camera.Parameters parameters = mCameraInstance.getParameters();
            // Continuous picture focus is set only when the device lists it; otherwise the default
            // focus mode stays.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCameraInstance.setParameters(parameters);

            // The cast needs the view's context to be an Activity, or a ClassCastException is
            // thrown here.
            int orientation = mCameraHelper.getCameraDisplayOrientation((Activity) getContext(), mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            boolean flipHorizontal = false;
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front-facing cameras are flipped horizontally so the preview reads like a mirror;
            // back cameras are not flipped.
            flipHorizontal = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * A safe way to get an instance of the Camera object.
         */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
                // Camera is not available (in use or does not exist)
            }
            return c; // returns null if camera is unavailable
        }

        private void releaseCamera() {
            // Clears the preview callback before release so no frame reaches a released camera;
            // pause then destroy (the page closing) releases twice.
            if (mCameraInstance == null) return;
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }



}
