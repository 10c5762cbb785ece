/*
 * Exposes a camera-backed sticker matting view to uni-app pages as a component. Prop setters store
 * each value in a field and forward it right away once the host view exists. initComponentHostView
 * replays the stored fields into the view it builds, so props that arrive before creation still
 * take effect. isfront is the exception: it has no field and reaches only a view that already
 * exists. User actions on the sticker come back through an IStickerOperation callback and are
 * re-fired to the page as onSelect, onDelete and onChange events, each holding the viewid prop
 * under a detail key.
 */
package com.calbetor.mattingviews;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.talletec.stickerview.IStickerOperation;
import com.talletec.stickerview.StickerCameraMatingView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

/**
 * Uni-app component that wraps a StickerCameraMatingView with an optional background image. The
 * lensFacing field is only read when the view is constructed.
 */
public class CameraBgImageMatingView extends UniComponent<View> {
    private StickerCameraMatingView stickerMatingView;
    /**
     * Starts true and is always sent to setControlItemsHidden together with isShowFlip, so both
     * the control and isshowflip setters resend the pair.
     */
    private boolean isShow = true;
    private int viewId;
    private int lensFacing = 1;
    private boolean isShowFlip = true;
    private boolean isRotation = true;
    private Boolean isMatting;// null until the prop arrives

    private String bgPath = "";

    public CameraBgImageMatingView(UniSDKInstance instance, AbsVContainer parent, int ref, AbsComponentData absComponentData) {
        super(instance, parent, ref, absComponentData);
    }

    public CameraBgImageMatingView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData absComponentData) {
        super(instance, parent, absComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        stickerMatingView = new StickerCameraMatingView(context, lensFacing);
        stickerMatingView.setControlItemsHidden(isShow, isShowFlip);
        stickerMatingView.setIsRotation(isRotation);
        // Matting is switched only once the ismatting prop has been set; while the field is null
        // the call is skipped.
        if (isMatting != null) {
            stickerMatingView.isOpenMatting(isMatting);
        }
        // TextUtils.isEmpty is true for both null and "", so the initial "" sends no background to
        // the view.
        if (!TextUtils.isEmpty(bgPath)) {
            stickerMatingView.setBgPath(bgPath);
        }

        stickerMatingView.setStickerOperation(new IStickerOperation() {
            @Override
            public void onSelect(Map<String, Object> data) {
                // The sticker view's map is changed in place to add viewId and then nested under
                // detail, so the page receives {detail: {..., viewId}}.
                data.put("viewId", viewId);
                Map<String, Object> result = new HashMap<>();
                result.put("detail", data);
                fireEvent("onSelect", result);
            }

            @Override
            public void onClip() {

            }

            @Override
            public void onDelete() {
                // Delete brings no payload from the sticker view, so a fresh map holding only
                // viewId is sent.
                Map<String, Object> data = new HashMap<>();
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onDelete", detail);

            }


            @Override
            public void onChangeEvent(Map<String, Object> data) {
                data.put("viewId", viewId);
                Map<String, Object> detail = new HashMap<>();
                detail.put("detail", data);
                fireEvent("onChange", detail);

            }
        });
        return stickerMatingView;
    }


    @UniComponentProp(name = "ismatting")
    public void isOpenMatting(boolean isOpenMatting) {
        this.isMatting = isOpenMatting;
        if (stickerMatingView != null) {
            stickerMatingView.isOpenMatting(isOpenMatting);
        }
    }

    @UniComponentProp(name = "rotation")
    public void setIsRotation(boolean isRotation) {
        this.isRotation = isRotation;
        if (stickerMatingView != null) {
            stickerMatingView.setIsRotation(isRotation);
        }
    }

    /**
     * Only stored: each event callback reads viewId at the moment it fires, so a new value applies
     * to later events without touching the view.
     */
    @UniComponentProp(name = "viewid")
    public void setViewId(int viewId) {
        this.viewId = viewId;
    }


    @UniComponentProp(name = "isshowflip")
    public void setIsShowFlip(boolean isShowFlip) {
        this.isShowFlip = isShowFlip;
        if (stickerMatingView != null) {
            stickerMatingView.setControlItemsHidden(isShow, isShowFlip);
        }
    }

    @UniComponentProp(name = "control")
    public void setIsShow(boolean isShow) {
        // An unchanged value is not resent. isshowflip, by contrast, resends on every call.
        if (this.isShow != isShow) {
            this.isShow = isShow;
            if (stickerMatingView != null) {
                stickerMatingView.setControlItemsHidden(this.isShow, this.isShowFlip);
            }
        }
    }


    @UniComponentProp(name = "isfront")
    public void setIsFront(boolean isFront) {
        Log.e("devlog","金啦啦啦啦啦"+isFront);
        // The value is not kept, so it reaches the camera only when the host view already exists;
        // true is sent as 1 and false as 0.
        if (stickerMatingView != null) {
            stickerMatingView.setLensFacing(isFront ? 1 : 0);
        }
    }

    @UniComponentProp(name = "bgpath")
    public void setBgPath(String path) {
        // A repeated path is ignored; the comparison runs against the stored value, which starts
        // as "".
        if (bgPath.equals(path)) return;
        bgPath = path;
        if (stickerMatingView != null) {
            stickerMatingView.setBgPath(bgPath);
        }
    }

    @Override
    public void destroy() {
        // The camera view is stopped after the base component's own teardown.
        super.destroy();
        if (stickerMatingView != null) {
            stickerMatingView.stop();
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();

    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();

    }
}
