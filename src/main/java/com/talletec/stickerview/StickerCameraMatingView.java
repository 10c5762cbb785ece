/*
 * Runs a CameraX preview plus an image-analysis stream and shows each processed frame in an
 * ImageView, optionally replacing the background by matting. Each frame goes from analyze to
 * runByCamera, which converts the YUV planes to NV21, then to JPEG, then to a Bitmap on the
 * analyzer thread. It then hands rotation and matting to a single-thread executor, and
 * showResultOnUI posts the result to the UI thread. The detectCamera flag is set while a frame is
 * in flight and is cleared only on the UI thread after display, so frames that arrive meanwhile
 * are dropped. CAMERA_ID is static, shared by every instance, and is read whenever startCamera
 * binds the use cases.
 */
package com.talletec.stickerview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.core.CameraX;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageAnalysisConfig;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.PreviewConfig;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.cv.tnn.model.Detector;
import com.mattingSdk.sticker_plugin_view.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class StickerCameraMatingView extends StickerView {
    /**
     * Static, so the lens one instance chose is seen by every other instance and by the next
     * view's getMainView.
     */
    public static CameraX.LensFacing CAMERA_ID = CameraX.LensFacing.FRONT;
    /**
     * True from the start of a frame's conversion until the UI thread has shown it; while true,
     * new frames are skipped.
     */
    private AtomicBoolean detectCamera = new AtomicBoolean(false);
    ExecutorService detectService = Executors.newSingleThreadExecutor();
    protected Bitmap inputBitmap;
    protected Bitmap outputBitmap;
    protected Bitmap bgBitmap;
    protected Bitmap maskBitmap;
    protected Bitmap visualBitmap;
    private ImageView resultImageView;
    private boolean isMatting=false;
    /**
     * Milliseconds spent in the last mattingFusion call.
     */
    private long per_time=0;
    /**
     * Reset by set_time as each frame starts and raised once per displayed frame.
     */
    int fps_count=0;

    public StickerCameraMatingView(Context context,int lensFacing) {
        super(context);
        // The lens asked for (1 front, any other value back), not the one an earlier view left;
        // getMainView ran in super() with the old one, so the mirror is set again.
        CAMERA_ID = lensFacing == 1 ? CameraX.LensFacing.FRONT : CameraX.LensFacing.BACK;
        resultImageView.setRotationY(CAMERA_ID == CameraX.LensFacing.FRONT ? 180 : 0);
        // A fresh instance has the flag false, so the camera starts here.
        if(!detectCamera.get()){
            startCamera();
        }
    }

    /**
     * Any value other than 1 selects the back lens. Asking for the lens already in use returns
     * without rebinding; otherwise the mirror is updated and the use cases are bound again with
     * the new lens.
     */
    public void setLensFacing(int lensFacing){
        Log.e("han","这里来了来了");
        if(lensFacing==1){
            if(CAMERA_ID==CameraX.LensFacing.FRONT){
                return;
            }
            CAMERA_ID=CameraX.LensFacing.FRONT;
        }else {
            if(CAMERA_ID==CameraX.LensFacing.BACK){
                return;
            }
            CAMERA_ID=CameraX.LensFacing.BACK;
        }
        // A 180° rotation about Y mirrors the front camera's image on screen.
        if(CAMERA_ID==CameraX.LensFacing.FRONT){
            resultImageView.setRotationY(180);
        }else {
            resultImageView.setRotationY(0);
        }
        CameraX.unbindAll();
        startCamera();
    }

    @Override
    public View getMainView() {
        View rootView= LayoutInflater.from(getContext()).inflate(R.layout.screen_main,null);
        resultImageView=rootView.findViewById(R.id.imageView);
        if(CAMERA_ID==CameraX.LensFacing.FRONT){
            resultImageView.setRotationY(180);
        }else {
            resultImageView.setRotationY(0);
        }
        return rootView;
    }

    /**
     * Unbinds every CameraX use case, not only this view's.
     */
    public void stop(){
        CameraX.unbindAll();
    }

    private void startCamera() {

        // Unbinding first lets a rebind with a new lens replace the earlier preview and analysis.
        CameraX.unbindAll();
        Preview preview = new Preview(new PreviewConfig.Builder()
                .setLensFacing(CAMERA_ID)
                .setTargetResolution(new Size(480,640))
                .build());
        DetectAnalyzer analyzer=new DetectAnalyzer();
        UseCase useCase=gainAnalyzer(analyzer);
        // The context must be a LifecycleOwner; CameraX starts and stops the use cases with its
        // lifecycle.
        CameraX.bindToLifecycle((LifecycleOwner) getContext(), preview, useCase);
    }

    private UseCase gainAnalyzer(DetectAnalyzer analyzer){
        ImageAnalysisConfig.Builder analysisConfig  = new ImageAnalysisConfig.Builder()
                .setLensFacing(CAMERA_ID);
        // ACQUIRE_LATEST_IMAGE keeps only the newest frame, so slow processing skips frames
        // instead of queueing them.
        analysisConfig.setImageReaderMode(ImageAnalysis.ImageReaderMode.ACQUIRE_LATEST_IMAGE);
        // Requests 480x640 for analysis, the same as the preview; CameraX may pick a nearby
        // supported size.
        analysisConfig.setTargetResolution(new Size(480,640));
        ImageAnalysis imageAnalysis  = new ImageAnalysis(analysisConfig.build());
        imageAnalysis.setAnalyzer(analyzer);
        return imageAnalysis;
    }

    /**
     * Read on the executor thread in detectAndDraw; when false, frames are shown rotated but
     * otherwise untouched.
     */
    public void isOpenMatting(boolean flag){
        this.isMatting = flag;
    }

    private class DetectAnalyzer implements ImageAnalysis.Analyzer {
        @Override
        public void analyze(ImageProxy image, int rotationDegrees) {
            runByCamera(image,rotationDegrees);
        }
    }

    public void set_time(){
       fps_count=0;
    }

    private void runByCamera(ImageProxy image,final int rotationDegrees ){

        // Drops this frame while the previous one is still in flight.
        if (detectCamera.get()) {
            return;
        }
        set_time();
        detectCamera.set(true);
        // Conversion runs here on the analyzer thread; only the resulting Bitmap is handed to the
        // executor.
        final Bitmap bitmapsrc=imageToBitmap(image);
        // Without an executor the flag is cleared again so later frames are not blocked.
        if (detectService == null) {
            detectCamera.set(false);
            return;
        }
        detectService.execute(new Runnable() {
            @Override
            public void run() {
                Matrix matrix = new Matrix();
                // Rotates by the reported degrees; for example, 90 turns a frame 640 wide and 480
                // high into one 480 wide and 640 high.
                matrix.postRotate(rotationDegrees);
                Bitmap bitmap = Bitmap.createBitmap(bitmapsrc,0,0,
                        bitmapsrc.getWidth(),bitmapsrc.getHeight(), matrix, false);
                detectAndDraw(bitmap);
                showResultOnUI();
            }
        });

    }

    private void showResultOnUI(){
        // hint:use runOnUiThread to change UI View
        if(getContext() instanceof Activity){
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared only after the bitmap is on screen, which lets the next frame in.
                    detectCamera.set(false);
                    resultImageView.setImageBitmap(visualBitmap);
                    fps_count++;
                }
            });
        }

    }

    public void setBgPath(String url){
        // detectAndDraw scales it to the frame's size; an unreadable path falls back to white.
        Bitmap bg = BitmapFactory.decodeFile(url);
        // Kept as a mutable ARGB_8888 copy, the same format as the frame bitmaps passed with it to
        // mattingFusion.
        bgBitmap = bg == null ? null : bg.copy(Bitmap.Config.ARGB_8888, true);
    }
    protected Bitmap detectAndDraw(Bitmap image) {
        // A mutable ARGB_8888 copy of the rotated frame; this is also what is shown when matting
        // is off.
        inputBitmap = image.copy(Bitmap.Config.ARGB_8888, true);

        if (!isMatting) {
            visualBitmap = inputBitmap;
            return visualBitmap;
        }

        // Created once and reused; a white fill is the default background, a set one is sized to the frame.
        if(bgBitmap== null){
            bgBitmap= Bitmap.createBitmap(image.getWidth(),inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            bgBitmap.eraseColor(Color.WHITE);

        }else if(bgBitmap.getWidth()!=inputBitmap.getWidth()||bgBitmap.getHeight()!=inputBitmap.getHeight()){
            // The resized bitmap replaces bgBitmap, so later frames of the same size skip this
            // step.
            bgBitmap=Detector.resizeBitmap(bgBitmap,inputBitmap.getWidth(),inputBitmap.getHeight());
        }
        // New output and mask bitmaps of the frame's size are made for each frame and passed to
        // mattingFusion with the input and background; the output becomes the shown image.
        outputBitmap =   Bitmap.createBitmap(image.getWidth(),inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        maskBitmap =  Bitmap.createBitmap(inputBitmap.getWidth(),inputBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        long start_time=System.currentTimeMillis();
        Detector.mattingFusion(inputBitmap,bgBitmap,outputBitmap,maskBitmap);
        long end_time=System.currentTimeMillis();
        per_time=end_time-start_time;
        visualBitmap = outputBitmap;
        return visualBitmap;
    }

    private Bitmap imageToBitmap(ImageProxy image){
        // The NV21 bytes are wrapped as a YuvImage, compressed to JPEG at quality 100 and decoded
        // back, which gives a Bitmap at the cost of a lossy encode per frame.
        YuvImage img = new YuvImage(imageToNV21(image), ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        img.compressToJpeg(new Rect(0,0,img.getWidth(),img.getHeight()), 100, outputStream);
        byte[] imageBytes = outputStream.toByteArray();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    private byte[] imageToNV21(ImageProxy image){
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        //Y、U、V三个平面
        ImageProxy.PlaneProxy yPlane = planes[0];
        ImageProxy.PlaneProxy uPlane = planes[1];
        ImageProxy.PlaneProxy vPlane = planes[2];
        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        // Sized as the sum of the three planes' remaining bytes; strides are not read, so each
        // plane buffer goes into the array exactly as laid out.
        byte[] nv21 = new byte[ySize + uSize + vSize];
        //依次拷贝Y、V、U平面数据
        yBuffer.get(nv21, 0, ySize);
        vBuffer.get(nv21, ySize, vSize);
        uBuffer.get(nv21, ySize + vSize, uSize);
        return nv21;
    }
}
