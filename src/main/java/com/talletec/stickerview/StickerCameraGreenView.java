/*
 * Shows a live camera preview through a GPUImage contrast filter, drawn onto the GL texture view
 * of the inflated layout. getMainView builds the GPUImage, the camera helper and the inner loader,
 * and it opens the camera at once. onPause, onResume and destory then close or reopen the camera
 * through the loader, which holds the one open Camera and its index. setLensFacing, the pause and
 * resume methods and destory need getMainView to have run first, because the loader is created
 * there.
 */
package com.talletec.stickerview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.cyberagent.android.gpuimage.GLTextureView;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import com.garronia.utils.CameraHelper;
import com.mattingSdk.sticker_plugin_view.R;

public class StickerCameraGreenView extends StickerView {

    private CameraHelper mCameraHelper;
    private CameraLoader mCamera;
    private GPUImage mGPUImage;
    private GLTextureView glTextureView;

    public StickerCameraGreenView(Context context) {
        super(context);
    }


    /**
     * Compares the loader's camera index directly with the facing constants (back is 0, front is
     * 1) and switches only when they differ. Any other value does nothing.
     */
    public void setLensFacing(int lensFacing){
        if(lensFacing==Camera.CameraInfo.CAMERA_FACING_FRONT&&mCamera.mCurrentCameraId==Camera.CameraInfo.CAMERA_FACING_BACK){
            mCamera.switchCamera();
        }else if(lensFacing==Camera.CameraInfo.CAMERA_FACING_BACK&&mCamera.mCurrentCameraId==Camera.CameraInfo.CAMERA_FACING_FRONT){
            mCamera.switchCamera();
        }
    }

    @Override
    public View getMainView() {
        View rootView= LayoutInflater.from(getContext()).inflate(R.layout.camera_green,null);
        glTextureView= rootView.findViewById(R.id.cameraView);
        mGPUImage = new GPUImage(getContext());
        mGPUImage.setGLTextureView(glTextureView);
        mCameraHelper = new CameraHelper(getContext());
        mCamera = new CameraLoader();
        mGPUImage.setFilter(new GPUImageContrastFilter());
        // Opens the camera right away, so the preview runs as soon as the view is built.
        mCamera.onResume();
        return rootView;
    }
    public void onPause() {
        mCamera.onPause();
    }

    public void onResume() {
        mCamera.onResume();
    }

    /**
     * Releases the camera, as onPause does; a later onResume can still reopen the same index.
     */
    public void destory(){
        mCamera.releaseCamera();
    }

    private class CameraLoader {

        /**
         * Index handed to the helper's openCamera; it starts at 0.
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
            // Cycles through the cameras: with 2 cameras, 0 becomes 1 and 1 becomes 0. The release
            // above comes first so the old device is closed before the next one opens.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        private void setUpCamera(final int id) {
            // A failed open leaves this null: no preview then.
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null) return;
            Camera.Parameters parameters = mCameraInstance.getParameters();
            // Continuous-picture focus is set only when the device lists it; otherwise the default
            // focus mode stays.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            mCameraInstance.setParameters(parameters);

            // The cast requires the view's context to be an Activity.
            int orientation = mCameraHelper.getCameraDisplayOrientation(
                    (Activity)getContext(), mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Only a front-facing camera gets a horizontal flip; the vertical flip is always off.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                // Any exception from opening is printed and swallowed, which leaves null for
                // setUpCamera to check.
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        private void releaseCamera() {
            // Pause then destroy (the page closing) releases twice.
            if (mCameraInstance == null) return;
            // The preview callback is cleared before release, and the field is set to null
            // afterwards so that a second release returns early.
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }
}
