package com.talletec.stickerview.Filter.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Green-screen filter for still images: draws the input bitmap onto its surface with the green
 * background keyed out (made transparent) and the green spill on the edges taken back.
 */
public class ImageRenderer {
    //绿色比红蓝两色高出此值以上即视为背景, 介于两值之间为半透明边缘
    private static final int KEY_FULL = 80;
    private static final int KEY_EDGE = 30;

    private Bitmap mBitmap;

    public ImageRenderer(Context context) {
    }

    public void setImageBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Renders the input, scaled to the surface, into its pixels (ARGB, row by row).
     */
    void onDrawFrame(int[] pixels, int width, int height) {
        Bitmap src = mBitmap.getWidth() == width && mBitmap.getHeight() == height
                ? mBitmap : Bitmap.createScaledBitmap(mBitmap, width, height, true);
        src.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            int rb = Math.max(r, b);
            int spill = g - rb;
            // A pixel whose green is at most 30 above red and blue is kept unchanged.
            if (spill <= KEY_EDGE) continue;
            // Example: with spill 55 and alpha 255, the new alpha is 255 * (80 - 55) / 50 = 127.
            // Spill of 80 or more gives 0.
            int a = spill >= KEY_FULL ? 0 : (c >>> 24) * (KEY_FULL - spill) / (KEY_FULL - KEY_EDGE);
            // Green is lowered to max(red, blue), which takes the green cast off edge pixels.
            pixels[i] = a << 24 | r << 16 | rb << 8 | b;
        }
    }
}
