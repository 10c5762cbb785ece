package com.talletec.stickerview.Filter.image;

import android.graphics.Bitmap;

/**
 * Offscreen surface of a fixed size that its renderer draws one frame into; the frame is read
 * back as a bitmap.
 */
public class ImageEglSurface {
    private final int mWidth;
    private final int mHeight;
    private int[] mPixels;
    private ImageRenderer mRenderer;

    public ImageEglSurface(int width, int height) {
        mWidth = width;
        mHeight = height;
        // There is one ARGB int per pixel; 720x1280 needs 921,600 ints.
        mPixels = new int[width * height];
    }

    public void setRenderer(ImageRenderer renderer) {
        mRenderer = renderer;
    }

    public void drawFrame() {
        // A renderer must be set before drawing.
        mRenderer.onDrawFrame(mPixels, mWidth, mHeight);
    }

    public Bitmap getBitmap() {
        // The bitmap gets its own copy of the pixels, so a later frame does not change it.
        return Bitmap.createBitmap(mPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        mPixels = null;
        mRenderer = null;
    }
}
