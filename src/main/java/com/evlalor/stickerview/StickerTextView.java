/*
 * Sticker holding an editable text box inflated from a layout, black, centered and 20sp by
 * default. The setters for text, bold, focus, size, color and alignment act on the EditText only
 * once getMainView has created it and do nothing before that. onClip mirrors the box about the Y
 * axis and has no such check.
 */
package com.evlalor.stickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.evlalor.sticker_plugin_view.R;

public class StickerTextView extends StickerView {

    private EditText tv_main;

    public StickerTextView(Context context) {
        super(context);
    }


    @Override
    public View getMainView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.sticker_text_view, null);
        tv_main = view.findViewById(R.id.textView);
        tv_main.setTextColor(Color.BLACK);
        tv_main.setGravity(Gravity.CENTER);
        // The value is already scaled to pixels, so it is passed as pixels (20sp).
        tv_main.setTextSize(TypedValue.COMPLEX_UNIT_PX, spToPixels(getContext(), 20));
        return view;
    }

    public boolean onClip() {
        tv_main.setRotationY(tv_main.getRotationY() == -180 ? 0 : -180);
        return tv_main.getRotationY() == -180;
    }

    public void setText(String text) {
        if (tv_main != null) {
            tv_main.setText(text);
        }
    }

    public void setIsBold(boolean isBold) {
        if (tv_main != null) {
            if (isBold) {
                tv_main.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                tv_main.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
    }

    /**
     * Overrides the View method to forward focusability to the text box; the sticker's own
     * focusability is left unchanged.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (tv_main != null) {
            tv_main.setFocusable(focusable);
        }
    }

    public void setFont(float font) {
        if (tv_main != null) {
            // This single-argument setTextSize reads font as sp, so 20 here matches the default
            // size set in getMainView.
            tv_main.setTextSize(font);
        }
    }

    public void setTextColor(String textColor) {
        if (tv_main != null) {
            // Color.parseColor takes forms like "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on text it cannot parse.
            tv_main.setTextColor(Color.parseColor(textColor));
        }
    }

    public void setAlign(String textAlign) {
        if (tv_main != null) {
            // Any value other than center, left or right leaves the alignment as it is; a null
            // textAlign throws.
            if (textAlign.equals("center")) {
                tv_main.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else if (textAlign.equals("left")) {
                tv_main.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            } else if (textAlign.equals("right")) {
                tv_main.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            }
        }
    }

    @Override
    protected void onScaling(boolean scaleUp) {
        super.onScaling(scaleUp);
    }

    public static float spToPixels(Context context, float sp) {
        // scaledDensity includes the user's font scale: 20sp at a scaled density of 2.0 gives 40
        // pixels.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return sp * scaledDensity;
    }


}
