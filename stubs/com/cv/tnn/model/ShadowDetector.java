/* Stand-in for the native side of com.cv.tnn.model.Detector (libtnn_wrapper and its matting model,
 * not to be had): a plain Robolectric shadow, registered in robolectric.properties. */
package com.cv.tnn.model;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Without a model every pixel counts as foreground: the mask is full, the cut-out is the input and
 * the fusion lays the input over the background by the input's own alpha.
 */
@Implements(Detector.class)
public class ShadowDetector {
    /** What init was given: the two model file names, the folder and the sizes. */
    public static String[] model;
    /** The background the last fusion laid the input over. */
    public static Bitmap lastBackground;

    @Implementation
    protected static void init(String modelPath, String modelName, String device, int width, int height, boolean eightChannel) {
        model = new String[]{modelPath, modelName, device, width + "x" + height};
    }

    @Implementation
    protected static void matting(Bitmap bm, Bitmap bmout) {
        fuse(bm, null, bmout, null);
    }

    @Implementation
    protected static void fusion(Bitmap bm, Bitmap bm2, Bitmap bmout) {
        fuse(bm, bm2, bmout, null);
    }

    @Implementation
    protected static void mattingFusion(Bitmap input, Bitmap background, Bitmap output, Bitmap mask) {
        fuse(input, background, output, mask);
    }

    private static void fuse(Bitmap src, Bitmap bg, Bitmap out, Bitmap mask) {
        int w = src.getWidth(), h = src.getHeight();
        for (Bitmap b : new Bitmap[]{bg, out, mask}) {
            if (b != null && (b.getWidth() != w || b.getHeight() != h)) {
                throw new IllegalArgumentException("bitmaps differ in size: " + b.getWidth() + "x" + b.getHeight() + " vs " + w + "x" + h);
            }
        }
        if (bg != null) lastBackground = bg;
        int[] fg = new int[w * h];
        int[] back = new int[w * h];
        src.getPixels(fg, 0, w, 0, 0, w, h);
        if (bg != null) bg.getPixels(back, 0, w, 0, 0, w, h);
        int[] alpha = new int[w * h];
        for (int i = 0; i < fg.length; i++) {
            int a = fg[i] >>> 24;
            alpha[i] = a << 24 | a << 16 | a << 8 | a;
            if (bg != null) fg[i] = blend(fg[i], back[i], a);
        }
        out.setPixels(fg, 0, w, 0, 0, w, h);
        if (mask != null) mask.setPixels(alpha, 0, w, 0, 0, w, h);
    }

    private static int blend(int f, int b, int a) {
        int c = 0xff000000;
        for (int s = 0; s < 24; s += 8) {
            c |= ((((f >> s) & 0xff) * a + ((b >> s) & 0xff) * (255 - a)) / 255) << s;
        }
        return c;
    }
}
