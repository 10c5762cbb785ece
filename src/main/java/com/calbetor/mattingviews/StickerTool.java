/*
 * Lets the script side toggle the navigation bar, set up a native matting detector, and cut out a
 * still image. initStickerSdk requests runtime permissions. Once they are granted,
 * copyModelFromAssetsToData copies each model's two files from assets into the app files
 * directory, and initModel passes them to Detector.init. matingImage decodes an image and hands it
 * to a worker thread, where detectAndDraw calls Detector.mattingFusion. The worker saves the
 * result as a JPEG through saveImage and answers through the callback with code 1 and the path, or
 * code 0 and the error.
 */
package com.calbetor.mattingviews;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.cv.tnn.model.Detector;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class StickerTool extends UniModule {

    /**
     * Index into TNN_MODEL_FILES used by initModel. It starts at 0, the only entry. Any other
     * value throws inside initModel, and copyModelFromAssetsToData turns that into false.
     */
    public static  int MODEL_ID;
    /**
     * Each entry is a base path relative to both assets and the files directory. ".tnnproto" and
     * ".tnnmodel" are appended to name the two files that are copied and loaded.
     */
    public static String[] TNN_MODEL_FILES  = new String[] {
            "segment/matting0.50_320_320_sim.opt",
    };
    //开启线程数量
    private int rThread = 6;

    private AtomicBoolean detectPhoto = new AtomicBoolean(false);

    @JSMethod(uiThread = true)
    public void hideBottomUIMenu() {
        //隐藏虚拟按键
        if (mWXSDKInstance.getContext() instanceof Activity) {
            // Only an Activity context has a window to change; with any other context the call
            // does nothing.
            View decorView = ((Activity) mWXSDKInstance.getContext()).getWindow().getDecorView();
            // IMMERSIVE_STICKY with HIDE_NAVIGATION lets an edge swipe show the bar briefly, after
            // which it hides again on its own.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }


    @JSMethod(uiThread = true)
    public void showBottomUIMenu() {
        //显示虚拟按键
        if(mWXSDKInstance.getContext() instanceof Activity){
            View decorView =  ((Activity) mWXSDKInstance.getContext()).getWindow().getDecorView();
            // SYSTEM_UI_FLAG_VISIBLE is zero, so it clears both flags set by hideBottomUIMenu,
            // immersive mode included.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 图片抠图
     */
    @JSMethod(uiThread = true)
    public void matingImage(String path, final JSCallback callback) {
        detectPhoto.set(true);
        // Decoding runs on the UI thread before the worker starts. decodeFile returns null for a
        // missing or undecodable file, and that null then fails in detectAndDraw and is reported
        // as code 0.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The callback is invoked from this worker thread, not the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                detectPhoto.set(false);
                try {
                    Bitmap output = detectAndDraw(bitmap);
                    String imagePath = saveImage(output);
                    JSONObject data = new JSONObject();
                    data.put("code", 1);
                    data.put("path", imagePath);
                    callback.invoke(data);
                } catch (Exception e) {
                    JSONObject data = new JSONObject();
                    data.put("code", 0);
                    data.put("error", e.getLocalizedMessage());
                    callback.invoke(data);
                }
            }
        }, "photo detect").start();
    }


    public String saveImage(Bitmap bitmap) {
        // Images go in a "matingImg" folder under internal storage. getFilesDir already exists, so
        // mkdir only has to create this one level.
        File saveDir = new File(mWXSDKInstance.getContext().getFilesDir(), "matingImg");
        if (!saveDir.exists()) {
            saveDir.mkdir();
        }
        // Names come from the current time in milliseconds, so two saves in the same millisecond
        // get the same name and the second overwrites the first.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(saveDir, fileName);
        // A failed write throws, so the caller reports it instead of a missing file's path.
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // JPEG has no alpha channel, so any transparency in the bitmap is lost. Quality 100 is
            // the highest setting.
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            if (!written) throw new IOException("JPEG not written: " + file);
        } catch (FileNotFoundException e) {
            // Both kinds are rethrown unchecked so matingImage's catch reports them as code 0.
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file.getAbsolutePath();
    }

    /**
     * All four bitmaps share the source's size. The mutable ARGB_8888 copy, the white background
     * and the empty out and mask buffers go to the native call, and only out is returned.
     */
    private Bitmap detectAndDraw(Bitmap src) {
        //复制一份可修改的原图
        Bitmap original = src.copy(Bitmap.Config.ARGB_8888, true);
        //白色背景
        Bitmap background = Bitmap.createBitmap(src.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.WHITE);
        Bitmap out = Bitmap.createBitmap(src.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Detector.mattingFusion(original, background, out, mask);
        return out;
    }

    /**
     * 按角度旋转图片
     */
    public Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        // Example: degree 90 on a 400×300 bitmap gives 300×400, because createBitmap applies the
        // matrix with filtering.
        Bitmap returnBm = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        try {
            // 得到新的图片
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            // When a new bitmap was made, the input is recycled, so callers must not use bm
            // afterwards. When createBitmap returns the same object, as it can for an identity
            // rotation, bm is kept.
            if (bm != returnBm) {
                bm.recycle();
            }
            return returnBm;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OutOfMemoryError the result is null and bm is left untouched.
            return null;
        }
    }

    //从assets拷贝文件到files目录
    public void copyAssetFileToFiles(Context context, String filename) throws IOException {
        byte[] buffer;
        try (InputStream is = context.getAssets().open(filename)) {
            // The whole asset is read into one buffer sized by available() and written out in a
            // single write.
            int size = is.available();

            buffer = new byte[size];
            is.read(buffer);
        }

        // The destination mirrors the asset's relative path under the files directory, and mkdirs
        // creates any missing subfolders.
        File of = new File(context.getFilesDir() + File.separator + filename);
        File parent = new File(of.getParent());
        if (!parent.exists())
            parent.mkdirs();

        // createNewFile does nothing for an existing file, and FileOutputStream truncates it, so
        // each call replaces the previous copy.
        of.createNewFile();

        try (FileOutputStream os = new FileOutputStream(of)) {
            os.write(buffer);
        }
    }

    //model从assets复制到沙盒位置; false when the copy or the detector's setup failed
    protected boolean copyModelFromAssetsToData() {
        try {
            // An IOException on any file leaves the loop and skips initModel, so the method
            // returns false.
            for (String TNN_MODEL_FILE : TNN_MODEL_FILES) {
                String proto_path = TNN_MODEL_FILE + ".tnnproto";
                String model_path = TNN_MODEL_FILE + ".tnnmodel";
                Log.w("WelcomeActivity", "copy model:" + TNN_MODEL_FILE);
                copyAssetFileToFiles(mWXSDKInstance.getContext(), proto_path);
                copyAssetFileToFiles(mWXSDKInstance.getContext(), model_path);
            }
            initModel();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void initModel() {
        // The trailing slash lets the native side join this directory with the relative model
        // names.
        String path = mWXSDKInstance.getContext().getFilesDir() + "/";
        // The proto and model names are relative to path. rThread, 6 here, is passed as the thread
        // count.
        Detector.init(TNN_MODEL_FILES[MODEL_ID] + ".tnnproto",
                TNN_MODEL_FILES[MODEL_ID] + ".tnnmodel",
                path, MODEL_ID, rThread, true);
    }


    /**
     * Requests the permissions, copies the model and initialises the detector; the callback
     * reports code 1 only when every permission was granted and the model is ready.
     */
    @JSMethod(uiThread = true)
    public void initStickerSdk(JSONObject options, JSCallback callback) {
        // 申请多个权限
        String[] Permission = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        try {

            XXPermissions.with(mWXSDKInstance.getContext())
                    .permission(Permission) // 申请多个权限
                    .request(new OnPermissionCallback() {

                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // 复制模型文件到files下
                            boolean ready = copyModelFromAssetsToData();
                            if (all && callback != null) {
                                JSONObject data = new JSONObject();
                                data.put("code", ready ? 1 : 0);
                                data.put("msg", ready ? "成功" : "模型加载失败");
                                callback.invoke(data);
                                // With all permissions granted the copy and init run a second
                                // time, after the callback has already answered.
                                copyModelFromAssetsToData();
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (callback != null) {
                                JSONObject data = new JSONObject();
                                // Any denial answers code 0, whether or not the user chose never
                                // to be asked again.
                                data.put("code", 0);
                                data.put("msg", "有权限未授权，直播功能将无法使用");
                                callback.invoke(data);
                            }
                        }
                    });
        } catch (Exception e) {
            if (callback != null) {
                // Exceptions raised while building or issuing the permission request are reported
                // as code 0 with their message.
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", e.getLocalizedMessage());
                callback.invoke(data);
            }
        }


    }


}
