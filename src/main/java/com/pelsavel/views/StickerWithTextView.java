/*
 * Makes a sticker text view usable as a uni-app component. Its font size, text, color, alignment,
 * bold, rotation, control and flip props are held in fields and pushed to the view when it exists.
 * initComponentHostView applies the held values to a newly built view. The control flag also sets
 * whether the view can take focus. Sticker actions come back as onDelete, onFlip, onSelect and
 * onChange page events whose detail map carries the viewid.
 */
package com.pelsavel.views;

import android.content.Context;

import com.evlalor.stickerview.IStickerOperation;
import com.evlalor.stickerview.StickerTextView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/***
 * 文字视图
 */
public class StickerWithTextView extends UniComponent<StickerTextView> {
    /**
     * These are cached so props set before creation are applied in initComponentHostView.
     */
    private boolean isShow = true;// 是否展示控制栏
    private boolean isBold = false; // 加粗
    private boolean isShowFlip = true;// 是否展示镜像
    private boolean isRotation = true;
    private StickerTextView stickerTextView;
    private int viewId;
    /**
     * Zero until a font prop arrives.
     */
    private float font;
    private String text;
    private String color;
    private String align;

    public StickerWithTextView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData basicComponentData) {
        super(instance, parent, ref, basicComponentData);
    }

    public StickerWithTextView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected StickerTextView initComponentHostView(Context context) {
        stickerTextView = new StickerTextView(getContext());
        // A value not above zero counts as unset and leaves the view's default size, e.g. font 0
        // skips the call, while font 16 calls setFont(16).
        if (font > 0) {
            stickerTextView.setFont(font);
        }
        // Text, color and align stay null until their props arrive, and null values are not passed
        // to the view here.
        if (text != null) {
            stickerTextView.setText(text);
        }
        if (color != null) {
            stickerTextView.setTextColor(color);
        }
        stickerTextView.setIsBold(isBold);
        stickerTextView.setControlItemsHidden(isShow, isShowFlip);
        stickerTextView.setIsRotation(isRotation);
        // Focusability follows the same control flag that is passed to setControlItemsHidden.
        stickerTextView.setFocusable(isShow);
        if (align != null) {
            stickerTextView.setAlign(align);
        }
        stickerTextView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onDelete() {
                Map<String, Object> detail = new HashMap<>();
                detail.put("viewId", viewId);
                Map<String, Object> data = new HashMap<>();
                data.put("detail", detail);
                fireEvent("onDelete", data);
            }

            @Override
            public void onClip() {
                // The view flips itself and returns the new state, which is reported as flip
                // beside the id.
                boolean isFlip = stickerTextView.onClip();
                HashMap<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                data.put("flip", isFlip);
                HashMap<String, Object> ret = new HashMap<>();
                ret.put("detail", data);
                fireEvent("onFlip", ret);
            }

            @Override
            public void onSelect(Map<String, Object> data) {
                // The view's own map gets viewId added in place before it is wrapped under detail.
                data.put("viewId", viewId);
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onSelect", detail);
            }

            @Override
            public void onChangeEvent(Map<String, Object> data) {
                data.put("viewId", viewId);
                HashMap<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onChange", detail);
            }
        });
        return stickerTextView;
    }


    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerTextView != null) {
            stickerTextView.setIsRotation(isRotation);
        }
    }

    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        this.isShowFlip = isShowFlip;
        if (stickerTextView != null) {
            stickerTextView.setControlItemsHidden(this.isShow, isShowFlip);
        }
    }

    @UniComponentProp(name = "font")
    public void setFont(float font) {
        // Stored as given, even when zero or negative; only the creation step filters such values.
        this.font = font;
        if (stickerTextView != null) {
            stickerTextView.setFont(font);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsControl(boolean isControl) {
        // Only a changed control value reaches the view, and then the control items and
        // focusability are updated together, matching what initComponentHostView sets.
        if (this.isShow != isControl) {
            this.isShow = isControl;
            if (stickerTextView != null) {
                stickerTextView.setControlItemsHidden(isControl, isShowFlip);
                stickerTextView.setFocusable(this.isShow);
            }
        }
    }

    @UniComponentProp(name = "text")
    public void setText(String text) {
        // Each call replaces the cached text, so the latest value wins if the view is created
        // later.
        this.text = text;
        if (stickerTextView != null) {
            stickerTextView.setText(this.text);
        }
    }

    @UniComponentProp(name = "color")
    public void setTextColor(String color) {
        // The color string goes to the view as given, so its format is whatever setTextColor
        // accepts.
        this.color = color;
        if (stickerTextView != null) {
            stickerTextView.setTextColor(color);
        }

    }

    @UniComponentProp(name = "bold")
    public void setIsBold(boolean bold) {
        this.isBold = bold;
        if (stickerTextView != null) {
            stickerTextView.setIsBold(bold);
        }
    }

    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        // Read by the event handlers when each event fires, not captured at creation.
        this.viewId = viewId;
    }

    @UniComponentProp(name = "align")
    public void setAlign(String align) {
        // Alignment is passed as a string, and initComponentHostView applies it last among the
        // props, just before the listener is set.
        this.align = align;
        if (stickerTextView != null) {
            stickerTextView.setAlign(align);
        }
    }
}
