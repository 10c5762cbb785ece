package com.live.livepushertool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The camera preview's TextureView: its measuring follows an aspect ratio (width / height) in one of
 * three modes: fill the space given (MODE_FITXY), fit inside it (MODE_INSIDE) or cover it (MODE_OUTSIDE).
 */
public class AspectTextureView extends TextureView {
    public static final int MODE_FITXY = 0;
    public static final int MODE_INSIDE = 1;
    public static final int MODE_OUTSIDE = 2;

    private int mode = MODE_FITXY;
    private double ratio;

    public AspectTextureView(Context context) {
        super(context);
    }

    public AspectTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int mode, double ratio) {
        // The layout is only requested again when the mode or ratio actually changes.
        if (this.mode != mode || this.ratio != ratio) {
            this.mode = mode;
            this.ratio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // In FITXY mode, with no ratio set (0), or with a zero size, the given specs pass through
        // untouched.
        if (mode != MODE_FITXY && ratio > 0 && width > 0 && height > 0) {
            // wider than the space given: inside keeps the width, outside keeps the height
            boolean wider = ratio > width / (double) height;
            if (wider == (mode == MODE_INSIDE)) {
                // Example: with 1080x1920 given and ratio 16/9 (wider than 0.5625), inside gives
                // 1080x608 and outside gives 3413x1920.
                height = (int) Math.round(width / ratio);
            } else {
                width = (int) Math.round(height * ratio);
            }
            // EXACTLY makes the view take these sizes, even when outside mode is larger than the
            // space given.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
