/*
 * Java side of a native image library: the static block binds the native methods, which take
 * Android bitmaps, and resizeBitmap scales a bitmap without native code.
 */
package com.cv.tnn.model;

import android.graphics.Bitmap;

public class Detector {

    static {
        // Runs once, on first use of the class; if the library cannot be loaded, class
        // initialization fails and no method here can run.
        System.loadLibrary("tnn_wrapper");
    }

    /**
     * 初始化
     * @param modelPath 模型文件夹
     * @param modelName 模型名称
     * @param device    设备架构
     * @param width     缩放宽
     * @param height    缩放高
     * @param eightChannel 是否八通道
     */
    public static native void init(String modelPath, String modelName, String device, int width, int height, boolean eightChannel);


    public static native void matting(Bitmap bm, Bitmap bmout);

    public static native void fusion(Bitmap bm, Bitmap bm2, Bitmap bmout);

    public static native void mattingFusion(Bitmap input, Bitmap background, Bitmap output, Bitmap mask);

    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A non-positive size means it is derived from the other one; if both are non-positive,
        // the input itself is returned, not a copy.
        if (newWidth <= 0  && newHeight <= 0) return bitmap;
        if (newHeight <= 0) {
            // Integer math keeps the aspect ratio: 640x480 with width 320 gives 480*320/640 = 240.
            newHeight = height * newWidth / width;
        } else if (newWidth <= 0) {
            newWidth = width * newHeight / height;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }
}
